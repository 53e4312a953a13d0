/*
 * Runs the registration screen: if a user id is already stored in the default shared preferences
 * it opens NavigatorActivity and finishes at once, otherwise it builds a form of email, password,
 * ZIP, gender and birth date spinners. Pressing submit hides the form, checks the input locally
 * and hands the values to the RegisterPost background task, which posts them as a form to the
 * registration endpoint with the stored CSRF token and cookie. The JSON reply decides the outcome:
 * success stores the returned username and email and moves on to NavigatorActivity, and any
 * failure goes through registerError. registerError shows the form again with a message and
 * records a failure event.
 */
package com.telrator.accuradio;

import com.telrator.accuradio.ui.NavigatorActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.klinker.android.link_builder.TouchableMovementMethod;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Holds the stored "user_id" read in onCreate; when it is not null the form is never built.
     */
    public String USERID = null;
    LinearLayout emailWrapper = null;
    LinearLayout passwordWrapper = null;
    LinearLayout zipWrapper = null;
    LinearLayout birthWrapper = null;
    LinearLayout genderWrapper = null;
    LinearLayout buttonWrapper = null;
    ProgressBar loading = null;
    /**
     * Set to this activity in onCreate so the click listener and RegisterPost can finish it.
     */
    RegisterActivity session = null;
    Tracker myTracker = null;
    /**
     * Shared by the initial day spinner and the month listener, which clears and refills this same
     * list on each month change before wrapping it in a new adapter.
     */
    List<String> dayList = new ArrayList<>();
    TextView agreeTxtView;


    /**
     * Builds the two clickable phrases for the agreement text: white, bold and not underlined.
     * Each opens its policy page in a viewer when tapped. LinkBuilder only styles a phrase that
     * appears word for word in the TextView text.
     */
    private List<Link> getAgreementLinks() {
        List<Link> links = new ArrayList<>();

        Link termsLink = new Link("Terms of Service");
        termsLink.setUnderlined(false);
        termsLink.setTextColor(Color.parseColor("#FFFFFF"));
        termsLink.setTypeface(Typeface.DEFAULT_BOLD);
        termsLink.setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                openLink("https://accuradio.zendesk.com/hc/en-us/articles/360001468073-Terms-of-Use");
            }
        });

        Link privacyLink = new Link("Privacy Policy");
        privacyLink.setUnderlined(false);
        privacyLink.setTextColor(Color.parseColor("#FFFFFF"));
        privacyLink.setTypeface(Typeface.DEFAULT_BOLD);
        privacyLink.setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                openLink("https://accuradio.zendesk.com/hc/en-us/articles/115004292373-Privacy-policy");
            }
        });

        // Both links go into one list so a single addLinks call in onCreate can apply them.
        links.add(termsLink); links.add(privacyLink);

        return links;
    }

    /**
     * Hands the URL to whichever installed app handles ACTION_VIEW for it, usually a browser.
     */
    private void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check Session
        session = this;

        // The tracker comes from the application object and is reused by the click listener,
        // registerError and RegisterPost.
        myTracker = ((AccuRadioApplication) this.getApplication()).getDefaultTracker();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A non-null "user_id" is the value setUsername writes after a successful registration, so
        // a user who has registered skips the form.
        USERID = preferences.getString("user_id", null);
        if (USERID != null) {
            Intent navigatorActivity = new Intent(getApplicationContext(), NavigatorActivity.class);
            // The activity finishes right after starting the navigator, so it leaves the back
            // stack, and the fade transition replaces the default animation.
            startActivityForResult(navigatorActivity, 0);
            session.finish();
            overridePendingTransition(R.animator.fadeout, R.animator.fadein);
        } else {

            // The form is set up only on this branch, so the wrappers, progress bar and listeners
            // stay null if the user was already registered.
            setContentView(R.layout.register);
            getSupportActionBar().hide();

            Spinner genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.genderSpinner, android.R.layout.simple_spinner_dropdown_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            genderSpinner.setAdapter(adapter);

            // Get Years
            SimpleDateFormat year = new SimpleDateFormat("yyyy");
            final Date date = Calendar.getInstance().getTime();
            // The year is read as text with the "yyyy" pattern and parsed back to an int for the
            // loop bound.
            int currentYear = Integer.valueOf(year.format(date));
            List<String> yearList = new ArrayList<>();

            // The list runs from 1900 up to currentYear - 11. For example, with a current year of
            // 2024 it ends at 2013, giving 114 entries.
            for (int i = 1900; i < currentYear - 10; i++) {
                yearList.add(String.valueOf(i));
            }
            Spinner dynamicSpinner = (Spinner) findViewById(R.id.year_spinner);
            ArrayAdapter<Object> dynamicSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, yearList.toArray());
            dynamicSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dynamicSpinner.setAdapter(dynamicSpinnerAdapter);
            // Index 90 counts from 1900, so the spinner starts on 1990.
            dynamicSpinner.setSelection(90);

            // Spinner Month
            Spinner monthSpinner = (Spinner) findViewById(R.id.month_spinner);
            ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this,R.array.monthSpinner, android.R.layout.simple_spinner_dropdown_item);
            monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            monthSpinner.setAdapter(monthAdapter);
            // Spinner Day
            for (int i = 1; i <= 31; i++) {
                dayList.add(String.valueOf(i));
            }
            final Spinner dayspinner = (Spinner) findViewById(R.id.day_spinner);
            ArrayAdapter<Object> dayadapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, dayList.toArray());
            dayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dayspinner.setAdapter(dayadapter);
            // Rebuilds the day choices whenever a month position is chosen. A fresh adapter is
            // needed because the old one was built from an array copy of dayList, so editing the
            // list alone would not change the spinner.
            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Clearing first keeps the old days from piling up, so each case builds a list
                    // that starts at 1.
                    dayList.clear();
                    switch (position) {
                        // Position 1, the second entry, gets 29 days. Positions 3, 5, 8 and 10 get
                        // 30, and the other listed positions get 31.
                        case 1:
                            // 29 days
                            for (int i = 1; i <= 29; i++) {
                                dayList.add(String.valueOf(i));
                            }
                            break;
                        case 3:
                        case 5:
                        case 8:
                        case 10:
                            // 30 days
                            for (int i = 1; i <= 30; i++) {
                                dayList.add(String.valueOf(i));
                            }
                            break;
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                        case 11:
                            // 31 days
                            for (int i = 1; i <= 31; i++) {
                                dayList.add(String.valueOf(i));
                            }
                            break;
                        // Any position outside 0 to 11 falls back to 30 days.
                        default:
                            for (int i = 1; i <= 30; i++) {
                                dayList.add(String.valueOf(i));
                            }
                            break;
                    }
                    // The local adapter here shadows the outer dayadapter. The spinner is pointed
                    // at the new one each time.
                    ArrayAdapter<Object> dayadapter = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_dropdown_item, dayList.toArray());
                    dayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    dayspinner.setAdapter(dayadapter);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


                    // Get Wrappers
            emailWrapper = (LinearLayout) findViewById(R.id.emailWrapper);
            passwordWrapper = (LinearLayout) findViewById(R.id.passwordWrapper);
            zipWrapper = (LinearLayout) findViewById(R.id.zipWrapper);
            birthWrapper = (LinearLayout) findViewById(R.id.birthWrapper);
            genderWrapper = (LinearLayout) findViewById(R.id.genderWrapper);
            buttonWrapper = (LinearLayout) findViewById(R.id.buttonWrapper);


            // The progress bar is shown while the form is hidden during a submit and hidden again
            // by registerError.
            loading = (ProgressBar) findViewById(R.id.loginLoading);

            // Link Privacy and Terms
            agreeTxtView = (TextView) findViewById(R.id.agree_textview);
            // Turns the plain agreement text into a styled CharSequence with the two phrases from
            // getAgreementLinks made clickable.
            CharSequence text = LinkBuilder.from(this, agreeTxtView.getText().toString()).addLinks(getAgreementLinks()).build();
            agreeTxtView.setText(text);
            // Without this movement method, taps on the link spans would not reach their click
            // listeners.
            agreeTxtView.setMovementMethod(TouchableMovementMethod.getInstance());


            Button submitButton = (Button) findViewById(R.id.submitButton);
            final EditText userEmailText = (EditText) findViewById(R.id.userEmail);
            final EditText userPasswordText = (EditText) findViewById(R.id.userPassword);
            final EditText userZIPText = (EditText) findViewById(R.id.userZip);

            // This looks up the same genderSpinner view that was given its adapter above, under a
            // second name.
            final Spinner userGenderText = (Spinner) findViewById(R.id.genderSpinner);
            final Spinner userYearText = (Spinner) findViewById(R.id.year_spinner);
            final Spinner userMonthText = (Spinner) findViewById(R.id.month_spinner);
            final Spinner userDayText = (Spinner) findViewById(R.id.day_spinner);

            View.OnClickListener oclListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The window token of emailWrapper identifies this activity's window, which
                    // the keyboard is hidden from.
                    inputManager.hideSoftInputFromWindow(emailWrapper.getWindowToken(), 0); // Hide Keyboard

                    // All input sections are hidden and the progress bar shown. Every validation
                    // failure below calls registerError, which reverses this.
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    zipWrapper.setVisibility(View.GONE);
                    genderWrapper.setVisibility(View.GONE);
                    buttonWrapper.setVisibility(View.GONE);
                    birthWrapper.setVisibility(View.GONE);

                    loading.setVisibility(View.VISIBLE);

                    // A "Started" event is sent before validation, so each press records one, even
                    // when the input is then rejected.
                    myTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("User")
                            .setAction("Register")
                            .setLabel("Started")
                            .build());

                    String userEmail = userEmailText.getText().toString();
                    String userPassword = userPasswordText.getText().toString();
                    String cleanEmail = null;
                    String cleanPassword = null;

                    try {
                        // Email and password are URL-encoded here because RegisterPost joins them
                        // into the form body as they are.
                        cleanEmail = URLEncoder.encode(userEmail, "UTF-8");
                        cleanEmail = cleanEmail.replaceAll(" ", "");
                        // Clean Listener Info
                        cleanPassword = URLEncoder.encode(userPassword, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Boolean SubmitForm = true;
                    // The only email check is that the raw text contains "@". Something like "a@"
                    // passes and is left for the server to judge.
                    if (!userEmail.toLowerCase().contains("@".toLowerCase())) {
                        SubmitForm = false;
                        registerError("email");
                        return;
                    } else if (cleanPassword.length() <= 1) {
                        SubmitForm = false;
                        registerError("password");
                        return;
                    }

                    final String userZIP = userZIPText.getText().toString();
                    // Spinner items are read as their display text. The year and month strings go
                    // both into the age check and into the request.
                    final String userYear = userYearText.getSelectedItem().toString();
                    final String userMonth = userMonthText.getSelectedItem().toString();
                    final String userDay = userDayText.getSelectedItem().toString();

                    // If the length of the birth year is not 4 it is invalid
                    if(userYear.length() != 4){
                        SubmitForm = false;
                        registerError("birthYear");
                        return;
                    }
                    // Make Sure They are born within our limits
                    else if (!(Integer.parseInt(userYear) >  1900 && Integer.parseInt(userYear) < 2015)) {
                        SubmitForm = false;
                        registerError("birthYear");
                        return;
                    }
                    else{
                        // Parse and Calculate Birth Date to See If User is over 13
                        String birthDateString = String.format("%s/%s/%s",userDay,userMonth,userYear);
                        // "MMMM" expects the month spinner text to be a month name in the default
                        // locale.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMMM/yyyy");
                        Date birthDate = null;
                        long diffInDays = 0;

                        try {
                            birthDate = sdf.parse(birthDateString);
                            // Each time in milliseconds is divided by 86,400,000 before
                            // subtracting, so both become whole-day counts since the epoch and
                            // their difference is in days.
                            diffInDays = (date.getTime() / (24 * 60 * 60 * 1000)) - (birthDate.getTime() / (24 * 60 * 60 * 1000));
                            long ageYears = diffInDays/365;
                            // Age is days divided by 365, ignoring leap days. For example, 5,000
                            // days gives 13 and is rejected, while 5,110 days gives 14 and passes,
                            // so the count must reach at least 14.
                            if(ageYears <= 13){
                                SubmitForm = false;
                                registerError("birthDay");
                                return;
                            }
                        } catch (ParseException e) {
                            // On a parse failure the age check is skipped and the form goes on to
                            // submit.
                            e.printStackTrace();
                        }
                    }

                    // The gender text is turned into "F" or "M" by RegisterPost, not here.
                    final String userGender = userGenderText.getSelectedItem().toString();

                    // Copied into final locals so the anonymous Runnable below can capture them.
                    final String finalUserEmail = cleanEmail;
                    final String finalUserPassword = cleanPassword;
                    // The task is posted to the main looper, so execute runs on the UI thread
                    // after this click handler returns, which is the thread AsyncTask expects.
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable registerPost = new Runnable() {
                        public void run() {
                            RegisterPost post = new RegisterPost();
                            // The argument order is fixed: email, password, ZIP, year, gender,
                            // month, day. RegisterPost reads them as args[0] to args[6].
                            post.execute(finalUserEmail, finalUserPassword, userZIP, userYear, userGender, userMonth, userDay);
                        }
                    };

                    if (SubmitForm) {
                        handler.post(registerPost);
                    }

                }
            };
            submitButton.setOnClickListener(oclListener);

        }
    }
    /**
     * Shows the message for the given tag, brings back every input section, hides the progress bar
     * and records a "Failure" event. Both the local checks and RegisterPost's failure replies end
     * here.
     */
    public void registerError(String type) {
        TextView errorField = (TextView) findViewById(R.id.errorText);
        errorField.setVisibility(View.VISIBLE);

        // The tags are compared with ==. Every caller passes a string literal, and Java interns
        // identical literals, so each tag matches its branch.
        if (type == "birthYear") {
            errorField.setText("Error: Please enter birth year (ex: 1967).");
        } else if (type == "birthDay") {
            errorField.setText("Error: Thank you for visiting AccuRadio. Unfortunately, we are unable to accept your registration at this time.");
        } else if (type == "password") {
            errorField.setText("Error: Please enter a valid password.");
        } else if (type == "email") {
            errorField.setText("Error: Please enter a valid email.");
        } else if (type == "zip") {
            errorField.setText("Error: Enter a valid U.S. ZIP (not required if outside the U.S.)");
        } else {
            // Any other tag, such as "general", gets this catch-all message.
            errorField.setText("Information incorrect. Please try again.");
        }


        // These sections are restored in the same set the submit handler hid, so the form is whole
        // again for another try.
        emailWrapper.setVisibility(View.VISIBLE);
        passwordWrapper.setVisibility(View.VISIBLE);
        zipWrapper.setVisibility(View.VISIBLE);
        genderWrapper.setVisibility(View.VISIBLE);
        buttonWrapper.setVisibility(View.VISIBLE);
        birthWrapper.setVisibility(View.VISIBLE);

        loading.setVisibility(View.GONE);

        // Unlike the success event in RegisterPost, this send has no null check, so it relies on
        // onCreate having set the tracker.
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Register")
                .setLabel("Failure")
                .build());
    }

    /**
     * Sends the registration form on a background thread and returns the raw reply text.
     * onPostExecute then parses it on the UI thread.
     */
    public class RegisterPost extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {

            String result = "";

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The CSRF token and cookie are read from preferences written elsewhere and sent as
            // headers with the request.
            String csrf = preferences.getString("csrf", null);
            String csrf_cookie = preferences.getString("csrf_cookie", null);

            String urlParameters = "";
            // Only the exact text "Female" maps to "F"; every other gender choice is sent as "M".
            String gender = args[4].equals("Female") ? "F" : "M";
            // The password is sent twice, as password and password_verify. Email and password
            // arrive already URL-encoded, and the ZIP, year, month and day are appended as they
            // are.
            urlParameters += "email=" + args[0] + "&password=" + args[1] + "&password_verify=" + args[1] + "&zipcode=" + args[2] + "&birth_year=" + args[3] + "&gender=" + gender + "&site=mobile&birth_month="+args[5]+"&birth_day="+args[6];

            URL url = null;
            try {
                url = new URL("https://www.accuradio.com/listener/dj-register/2013/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Output must be enabled before getOutputStream is called, or the body cannot be
            // written.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            // Removing line breaks keeps the token a single line, which a header value needs.
            csrf = csrf.replace("\n", "").replace("\r", "");

            // Headers
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The stored cookie goes with the token headers so the server can match the two.
            connection.setRequestProperty("Cookie", csrf_cookie);
            connection.setRequestProperty("X-CSRFToken", csrf);
            connection.setRequestProperty("HTTP_X_CSRFTOKEN", csrf);
            connection.setRequestProperty("Referer", "https://www.accuradio.com");

            DataOutputStream wr = null;
            try {
                // Getting the output stream starts the request. If it fails, no body is written
                // and the error shows up when the input stream is read.
                wr = new DataOutputStream(connection.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (wr != null) {
                    // writeBytes keeps only the low byte of each char, which is enough here
                    // because the encoded email and password are pure ASCII.
                    wr.writeBytes(urlParameters);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (wr != null) {
                        wr.flush();
                        wr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            InputStream stream = null;
            try {
                stream = connection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When no reply stream is available, this fixed text stands in for a reply. org.json
            // accepts its single quotes, so onPostExecute finds status "error" and no "reason",
            // and shows the general message.
            if (stream == null)
                return "{'status': 'error'}";

            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader buffer = new BufferedReader(reader);
            String line = null;

            try {
                // Lines are joined without their line breaks, which is fine for a JSON body.
                while ((line = buffer.readLine()) != null)
                    result += line;
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The connection is released only on this path. The early return above leaves it open.
            connection.disconnect();

            return result;
        }

        @Override
        public void onPostExecute(String data) {
            try {

                JSONObject object = new JSONObject(data);

                // Only status "ok" counts as success. Any other status goes to the reason mapping.
                if (object.getString("status").equals("ok")) {
                    if (myTracker != null) {
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Register")
                                .setLabel("Success")
                                .build());
                    }

                    String username = object.getString("username");
                    String email = object.getString("email");

                    // Storing "user_id" here is what makes onCreate skip the form on the next
                    // launch.
                    setUsername(username, email);

                    Intent mainActivity = new Intent(getApplicationContext(), NavigatorActivity.class);
                    // CLEAR_TOP together with REORDER_TO_FRONT brings an existing navigator
                    // forward rather than stacking a new one where possible.
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivity);

                    session.finish();
                    overridePendingTransition(R.animator.fadeout, R.animator.fadein);
                } else {
                    try {
                        // A reply without "reason" throws here and shows the general message. The
                        // listed reasons map to the matching field messages, any other reason to
                        // the general one.
                        String reason = object.getString("reason");
                        if ("zipcode".equals(reason)) {
                            registerError("zip");
                        } else if ("email".equals(reason)) {
                            registerError("email");
                        } else if ("birth_year".equals(reason)) {
                            registerError("birthYear");
                        } else {
                            registerError("general");
                        }
                    } catch (JSONException e) {
                        registerError("general");
                    }
                }

            } catch (JSONException e) {
                // A reply that is not JSON, or has no "status", lands here and shows the general
                // message.
                e.printStackTrace();
                registerError("general");
            }
        }
    }

    /**
     * Stores the server's username under "user_id", the key onCreate checks, along with the email.
     */
    public void setUsername(String username, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", username);
        editor.putString("user_email", email);
        // commit writes synchronously on the calling thread, so the values are saved before the
        // navigator starts and this activity finishes.
        editor.commit();
    }
}
