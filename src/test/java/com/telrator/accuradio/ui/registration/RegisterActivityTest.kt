/*
 * Drives the registration screen under Robolectric by typing into its real views and pressing its
 * button, then checking where the user ends up. Each test gets a fresh activity built after
 * AppHost.start(), and fill() gives every field a valid value, so a test alters only what it
 * studies. Outcomes that need a request are awaited with AppHost.waitFor, while form checks are
 * read straight after the click.
 */
package com.telrator.accuradio.ui.registration

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.ui.NavigatorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private lateinit var register: RegisterActivity

    @Before
    fun open() {
        AppHost.start()
        // setup() takes the activity through create, start and resume, so every test begins from
        // the unfilled form.
        register = Robolectric.buildActivity(RegisterActivity::class.java).setup().visible().get()
    }

    private fun spinner(id: Int) = register.findViewById<Spinner>(id)

    private fun select(id: Int, item: String) {
        val spinner = spinner(id)
        // first throws if no entry equals the label, so a misspelt or absent choice fails the test
        // here; false skips the selection animation.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == item }, false)
        // Runs the tasks queued on the main looper, so the selection's listener has acted (for the
        // month, reshaping the day list) before the next step.
        ShadowLooper.idleMainLooper()
    }

    private fun fill(email: String, year: String) {
        register.findViewById<EditText>(R.id.userEmail).setText(email)
        register.findViewById<EditText>(R.id.userPassword).setText("secret1")
        register.findViewById<EditText>(R.id.userZip).setText("60601")
        // Month is picked before day, so the day list already has May's length when day 17 is
        // chosen.
        select(R.id.year_spinner, year)
        select(R.id.month_spinner, "5")
        select(R.id.day_spinner, "17")
        select(R.id.genderSpinner, "Female")
    }

    private fun error() = register.findViewById<TextView>(R.id.errorText)

    @Test
    fun aNewListenerIsRegisteredSignedInAndSentToTheNavigator() {
        fill("new.listener@example.org", "1990")
        register.findViewById<View>(R.id.register_button).performClick()
        // A successful registration ends by finishing this screen; a false from waitFor fails the
        // test.
        assertTrue(AppHost.waitFor { register.isFinishing })
        assertEquals(NavigatorActivity::class.java.name, shadowOf(register).nextStartedActivity.component?.className)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The typed address is what ends up stored under user_email in the default preferences.
        assertEquals("new.listener@example.org", prefs.getString("user_email", null))
    }

    @Test
    fun aRefusalShowsItsReasonWithTheFormBack() {
        // The form differs from the first test's only in the address, yet this one is refused.
        fill("listener@example.org", "1990")
        register.findViewById<View>(R.id.register_button).performClick()
        assertTrue(AppHost.waitFor { error().visibility == View.VISIBLE })
        assertEquals(register.getString(R.string.information_incorrect), error().text.toString())
        // After a refusal the button and email wrappers are shown again, so the form can be sent
        // once more.
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.buttonWrapper).visibility)
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.emailWrapper).visibility)
    }

    @Test
    fun theFormIsCheckedBeforeAnyRequest() {
        fill("not-an-email", "1990")
        register.findViewById<View>(R.id.register_button).performClick()
        // Read right after the click with no wait, so these checks must set the error
        // synchronously; each fill() resets every field, leaving one wrong value per case.
        assertEquals(register.getString(R.string.enter_valid_email), error().text.toString())
        fill("young@example.org", spinner(R.id.year_spinner).adapter.getItem(spinner(R.id.year_spinner).adapter.count - 1).toString())
        register.findViewById<View>(R.id.register_button).performClick()
        assertEquals(register.getString(R.string.registration_not_available), error().text.toString())
        // The year label is itself an entry of the year spinner; choosing it asks for a year.
        fill("young@example.org", register.getString(R.string.year))
        register.findViewById<View>(R.id.register_button).performClick()
        assertEquals(register.getString(R.string.enter_year), error().text.toString())
        fill("young@example.org", "1990")
        select(R.id.day_spinner, register.getString(R.string.day))
        register.findViewById<View>(R.id.register_button).performClick()
        assertEquals(register.getString(R.string.information_incorrect), error().text.toString())
    }

    @Test
    fun theDayListFollowsTheMonthLengths() {
        val lengths = mapOf("1" to 31, "2" to 29, "4" to 30, "8" to 31, "9" to 30, "11" to 30, "12" to 31)
        lengths.forEach { (month, days) ->
            select(R.id.month_spinner, month)
            // One entry more than the days: the day label, which the previous test selects;
            // February gives 30 here, with the year left as the screen opened.
            assertEquals("month $month", days + 1, spinner(R.id.day_spinner).adapter.count)
        }
    }

    @Test
    fun theTermsAndPrivacyLinksOpenTheirPages() {
        val agree = register.findViewById<TextView>(R.id.agree_textview)
        val text = agree.text as Spanned
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(agree)
            // nextStartedActivity takes the oldest recorded intent off the shadow's queue, so each
            // click is paired with the intent it started, in the order getSpans returns the spans.
            shadowOf(register).nextStartedActivity.let { intent -> intent.action to intent.dataString }
        }
        assertEquals(listOf(
            Intent.ACTION_VIEW to "https://support.example/articles/terms-of-use",
            Intent.ACTION_VIEW to "https://support.example/articles/privacy-policy"), opened)
    }
}
