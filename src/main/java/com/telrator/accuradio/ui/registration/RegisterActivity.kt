/*
 * Shows a sign-up form, or goes straight to NavigatorActivity when a user_id is already stored in
 * the default preferences. onCreate fills the gender, birth year, month and day spinners and wires
 * up the terms text and the register button. A tap gathers the fields into a RegistrationRequest,
 * which RegistrationViewModel checks and sends. Results come back through five observable values
 * on the view model, observed from onResume until onPause, which drive the error text, the loading
 * state and, on success, the move to the navigator. Analytics events record the start, failure and
 * success of each attempt.
 */
package com.telrator.accuradio.ui.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager

import com.google.android.gms.analytics.HitBuilders
import com.klinker.android.link_builder.Link
import com.klinker.android.link_builder.LinkBuilder
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.enum_.RegistrationError
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.RegistrationRequest
import com.telrator.accuradio.model.RegistrationResponse
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.FacebookLogger
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.common.BaseActivity
import com.telrator.accuradio.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar

class RegisterActivity : BaseActivity() {
    /**
     * Built once, on first access. The provider calls the factory only when it has no stored
     * RegistrationViewModel for this activity. create ignores modelClass and always returns a
     * RegistrationViewModel, so the factory suits only this one request.
     */
    private val viewModel: RegistrationViewModel by lazy {
        val factory = object: ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The repository's Retrofit client is built from the default shared preferences,
                // the same store onCreate reads user_id from.
                val prefs = PreferenceManager.getDefaultSharedPreferences(this@RegisterActivity)
                val retrofit = AccuRadioRetrofit.getUrlEncodedRetrofitInstance(prefs)
                val repository = AccuRadioRepositoryImpl(retrofit)
                return RegistrationViewModel(repository) as T
            }
        }

        ViewModelProviders.of(this, factory).get(RegistrationViewModel::class.java)
    }
    private lateinit var facebookLogger: FacebookLogger

    /**
     * Filled from preferences in onCreate. A non-null value means an account already exists, and
     * the form is never shown.
     */
    var USERID: String? = null
    /**
     * Shared by the first day adapter and the month listener, which clears and refills it. It
     * holds the placeholder followed by the days of the selected month.
     */
    var dayList: MutableList<String> = ArrayList()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        facebookLogger = FacebookLogger(this)
        myTracker = (application as AccuRadioApplication).defaultTracker

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        USERID = prefs.getString("user_id", null)
        // A stored user skips the form entirely: the navigator is started and this activity
        // finished, so none of the views below are created. registrationLog below still runs in
        // both branches.
        if (USERID !== null) {
            startActivityForResult(Intent(applicationContext, NavigatorActivity::class.java), 0)
            finish()
            overridePendingTransition(R.animator.fadeout, R.animator.fadein)
        } else {
            setContentView(R.layout.activity_register)
            supportActionBar?.hide()

            // Set the Gender spinner
            val genderSpinner = findViewById<View>(R.id.genderSpinner) as Spinner
            val genderAdapter = ArrayAdapter.createFromResource(this,
                    R.array.genderSpinner, android.R.layout.simple_spinner_dropdown_item)
            genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            genderSpinner.adapter = genderAdapter

            // Set the Year spinner
            val df1 = SimpleDateFormat("yyyy")
            val c = Calendar.getInstance()
            val currentYear = Integer.parseInt(df1.format(c.time))
            val years = ArrayList<String>()
            val year = resources.getString(R.string.year)
            years.add(year)
            // The list holds the placeholder first, then every year from 1900 up to
            // currentYear - 11, because the upper bound is exclusive. If currentYear is Y, the last
            // choice is Y - 11, so the youngest selectable birth year is eleven years back.
            for (i in 1900 until currentYear - 10) {
                years.add(i.toString())
            }
            val yListArray = years.toTypedArray()

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, yListArray)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val yearSpinner = this@RegisterActivity.findViewById<Spinner>(R.id.year_spinner)
            yearSpinner.adapter = adapter
            // Index 0 is the placeholder, so the year starts out unselected.
            this@RegisterActivity.findViewById<Spinner>(R.id.year_spinner).setSelection(0)

            // Set the Month spinner
            val monthAdapter = ArrayAdapter.createFromResource(this,
                    R.array.monthSpinner, android.R.layout.simple_spinner_dropdown_item)
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val monthSpinner = findViewById<View>(R.id.month_spinner) as Spinner
            monthSpinner.adapter = monthAdapter

            // Set the Day spinner
            val day = resources.getString(R.string.day)
            // Until a month is chosen, the day list offers 31 days after the placeholder.
            dayList.add(day)
            for (i in 1..31) {
                dayList.add(i.toString())
            }
            val dayArray = dayList.toTypedArray()

            val dayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dayArray)
            dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            val daySpinner = this@RegisterActivity.findViewById<Spinner>(R.id.day_spinner)
            daySpinner.adapter = dayAdapter

            // Rebuild the day list to match the selected month
            val months = findViewById<Spinner>(R.id.month_spinner)
            // Spinners also report their first selection, so this runs once after layout with
            // position 0 and gives the full 31 days.
            months.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(av: AdapterView<*>?, v: View, position: Int, vid: Long) {
                    // Cleared rather than replaced because the field is shared. The new adapter
                    // below is built from a copy of it as an array.
                    dayList.clear()
                    val day = resources.getString(R.string.day)
                    dayList.add(day)

                    val monthLength: Int
                    // Positions index the month resource array, after its "Month" placeholder:
                    // April, June, September and November give 30 days, February 29 whatever year
                    // is chosen, and every other position, including 0, gives 31.
                    when (position) {
                        2 -> monthLength = 29
                        4, 6, 9, 11 -> monthLength = 30
                        else -> monthLength = 31
                    }
                    // For position 2 this adds 1 to 29, so the list holds 30 entries with the
                    // placeholder at index 0.
                    for (i in 1..monthLength) {
                        dayList.add(i.toString())
                    }
                    // A fresh adapter replaces the old one, which moves the day spinner back to
                    // position 0. A day chosen before the month changed is dropped, and the
                    // placeholder shows again.
                    val dayAdapter = ArrayAdapter(
                        this@RegisterActivity, android.R.layout.simple_spinner_dropdown_item, dayList.toTypedArray())
                    dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    this@RegisterActivity.findViewById<Spinner>(R.id.day_spinner).adapter = dayAdapter
                }

                override fun onNothingSelected(av: AdapterView<*>?) {

                }
            }


            // Create terms of service and privacy policy link and make it clickable
            val linkBuilder = LinkBuilder.from(
                    this,
                    findViewById<TextView>(R.id.agree_textview).text.toString()).addLinks(termsLinks)
            // LinkBuilder looks for the phrases from termsLinks inside the text already in the
            // layout and returns a spannable with clickable spans on them.
            val sequence = linkBuilder.build()
            findViewById<TextView>(R.id.agree_textview).text = sequence
            // Without LinkMovementMethod the TextView would draw the spans but not pass taps on to
            // their click listeners.
            findViewById<TextView>(R.id.agree_textview).movementMethod = LinkMovementMethod.getInstance()

            // On click register button perform registration
            val registerButton = findViewById<View>(R.id.register_button)
            registerButton.setOnClickListener { registrationClickListener() }
        }

        facebookLogger.registrationLog()
    }


    public override fun onResume()  {
        super.onResume()

        // Observers are attached here and removed in onPause. Each resume therefore registers one
        // set, and updates reach only a visible screen. Observing again without removing would
        // stack duplicate callbacks.
        viewModel.registrationResponse.observe(this,
                Observer { response ->
                    if (response != null) registrationSuccess(response)
                })

        viewModel.requestError.observe(this,
                Observer { error ->
                    if (error != null) registerError(error)
                })

        viewModel.showSpinner.observe(this,
                Observer { show ->
                    if (show != null) {
                        // true hides the form and the error text, and false shows the form again.
                        setVisiabilityOfComponents(show)
                        if (show) {
                            findViewById<TextView>(R.id.errorText).visibility = View.GONE
                        }
                    }

                })

        viewModel.validationError.observe(this,
                Observer { error ->
                    if (error != null) validationError(error)
                })

        // Only an explicit false counts as offline; null and true leave the screen as it is. Going
        // offline shows the connection message and shows the form again.
        viewModel.isOnline.observe(this,
                Observer { online ->
                    if (online == false) {
                        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorText).text = getString(R.string.connection_failure)
                        setVisiabilityOfComponents(false)
                    }
                })


    }

    override fun onPause() {
        super.onPause()
        // Removes every observer this activity holds on each of the five values, matching the
        // registrations made in onResume.
        viewModel.registrationResponse.removeObservers(this)
        viewModel.requestError.removeObservers(this)
        viewModel.showSpinner.removeObservers(this)
        viewModel.validationError.removeObservers(this)
        viewModel.isOnline.removeObservers(this)
    }


    //Onclick listener
    //Collects the form data and sends a registration request
    private fun registrationClickListener() {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden using the email wrapper's window token, which belongs to the
        // window of the whole form.
        imm.hideSoftInputFromWindow(findViewById<LinearLayout>(R.id.emailWrapper).windowToken, 0)
        // Every tap is logged as a started attempt, even one that then fails the checkData test
        // below.
        myTracker?.send(HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Register")
                .setLabel("Started")
                .build())

        val password = findViewById<EditText>(R.id.userPassword).text.toString()
        // Spinner values are taken as displayed, so an untouched year, month or day is passed as
        // its placeholder text and left for checkData to judge.
        val year = findViewById<Spinner>(R.id.year_spinner).selectedItem.toString()
        val month = findViewById<Spinner>(R.id.month_spinner).selectedItem.toString()
        val day = findViewById<Spinner>(R.id.day_spinner).selectedItem.toString()
        val genderOptional = resources.getString(R.string.optional)
        // Choosing the entry that matches the optional string, ignoring case, sends an empty
        // gender instead of that label.
        val gender = if (genderOptional.equals(findViewById<Spinner>(R.id.genderSpinner).selectedItem.toString(), ignoreCase = true)) {
            ""
        } else {
            findViewById<Spinner>(R.id.genderSpinner).selectedItem.toString()
        }
        val email = findViewById<EditText>(R.id.userEmail).text.toString()
        val zip = findViewById<EditText>(R.id.userZip).text.toString()
        // The password is passed twice, so both password parameters of the request get the same
        // text.
        val request = RegistrationRequest(email, password, password, zip, year, month, day, gender)

        // A false result from checkData ends the tap here, and no request is sent.
        if (!viewModel.checkData(request)) {
            return
        }

        viewModel.registration(request)
    }

    // These are the two urls that user can click on in the Terms&Services link
    private val termsLinks: List<Link>
        get() {
            val links = ArrayList<Link>()

            // The phrase must appear word for word in the agree text for LinkBuilder to attach it.
            // Both links are drawn bold, without underline, in the parsed colour.
            val tos = Link("Terms of Service")
            tos.isUnderlined = false
            tos.textColor = Color.parseColor("#FFFFFF")
            tos.typeface = Typeface.DEFAULT_BOLD
            tos.onClickListener = object: Link.OnClickListener {
                override fun onClick(clickedText: String) {
                    openLink("https://support.example/articles/terms-of-use")
                }
            }
            val policy = Link("Privacy Policy")
            policy.isUnderlined = false
            policy.textColor = Color.parseColor("#FFFFFF")
            policy.typeface = Typeface.DEFAULT_BOLD
            policy.onClickListener = object: Link.OnClickListener {
                override fun onClick(clickedText: String) {
                    openLink("https://support.example/articles/privacy-policy")
                }
            }
            links.add(tos)
            links.add(policy)
            return links
        }


    //In case of a failure show it and setup a failed event for Google Analytics
    fun registerError(error: RequestError) {
        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorText).text = getString(
            if (error == RequestError.ConnectionError) R.string.connection_failure else R.string.information_incorrect)
        setTracker()
    }

    // Shows the validation error message on screen
    private fun validationError(flag: RegistrationError) {
        // The by_music_lovers view is hidden to make room for the message. Nothing in this
        // activity shows it again.
        findViewById<TextView>(R.id.by_music_lovers).visibility = View.GONE
        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
        val text: String
        // Each listed field error maps to its own prompt string. The else branch gives any other
        // RegistrationError value the generic message.
        when (flag) {
            RegistrationError.birthYear -> text = getString(R.string.enter_year)
            RegistrationError.birthMonth -> text = getString(R.string.enter_month)
            RegistrationError.birthDay -> text = getString(R.string.registration_not_available)
            RegistrationError.password -> text = getString(R.string.enter_password)
            RegistrationError.email -> text = getString(R.string.enter_valid_email)
            RegistrationError.zip -> text = getString(R.string.enter_valid_zip)
            else -> text = getString(R.string.information_incorrect)
        }
        findViewById<TextView>(R.id.errorText).text = text
        setTracker()
    }


    //Setup a failed event for Google Analytics
    private fun setTracker() {
        myTracker?.send(HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Register")
                .setLabel("Failure")
                .build())
    }


    /**
     * true means a request is in progress: all six form wrappers go GONE and the progress bar
     * appears. false reverses both, so the form and the progress bar are never visible together.
     */
    fun setVisiabilityOfComponents(loading: Boolean) {
        val visibility = if (loading) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.emailWrapper).visibility = visibility
        findViewById<LinearLayout>(R.id.passwordWrapper).visibility = visibility
        findViewById<LinearLayout>(R.id.zipWrapper).visibility = visibility
        findViewById<LinearLayout>(R.id.genderWrapper).visibility = visibility
        findViewById<LinearLayout>(R.id.buttonWrapper).visibility = visibility
        findViewById<LinearLayout>(R.id.birthWrapper).visibility = visibility

        findViewById<ProgressBar>(R.id.registrationLoading)
                .visibility = if (loading) View.VISIBLE else View.GONE
    }


    //Store the username and email, then open the navigator
    private fun registrationSuccess(data: RegistrationResponse) {
        // Saves the returned username and email through Utils before leaving the screen.
        Utils.setUsername(applicationContext, data.username, data.email)

        val intent = Intent(applicationContext, NavigatorActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // CLEAR_TOP reuses a navigator already in the task by removing the activities above it.
        // finish then removes this form, so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
        overridePendingTransition(R.animator.fadeout, R.animator.fadein)
        facebookLogger.loginCompletedLog()

        // Sent after finish(), which only schedules the teardown, so this code still runs.
        myTracker?.send(HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Register")
                .setLabel("Success")
                .build())
    }
}
