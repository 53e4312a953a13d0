/*
 * Runs the sign-in screen. On creation it reads a stored user id from default shared preferences:
 * if one exists it goes straight to NavigatorActivity, and otherwise it inflates the login layout
 * and wires up email/password login, Facebook login, password recovery and registration. Email
 * login URL-encodes the fields and runs LoginPost, which posts them with a stored CSRF token and
 * cookie. Facebook login goes through the SDK's LoginManager, fetches the Graph profile, then runs
 * FBLoginPost with the Facebook user id. Both tasks parse a JSON reply on the UI thread, persist
 * user_id and user_email through setUsername when status is "ok", and otherwise restore the form
 * and show an error.
 */
package com.telrator.accuradio;

import com.telrator.accuradio.ui.forgotPassword.ForgotPasswordActivity;
import com.telrator.accuradio.ui.NavigatorActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    ProgressBar loading = null;
    /**
     * Stored user id read in onCreate; a non-null value means an earlier login persisted one, and
     * the form is never built.
     */
    public String USERID = null;

    /**
     * Analytics tracker taken from the application object in onCreate; every send in this class is
     * guarded by a null check, so events are just dropped when it is absent.
     */
    Tracker myTracker = null;
    /**
     * Spinner shown while a request is in flight; each task's onPostExecute hides it before
     * handling the reply.
     */
    ProgressBar loginLoading = null;
    /**
     * This field and the next three are the form groups hidden while a request runs and shown
     * again on most failure paths; they stay null when onCreate takes the already-logged-in
     * branch.
     */
    LinearLayout emailWrapper = null;
    LinearLayout passwordWrapper = null;
    Button loginButton = null;
    LinearLayout loginOtherOptions= null;
    /**
     * Bound to this instance at construction; facebookError uses it as the dialog's context.
     */
    public Activity activity = this;
    /**
     * Email read from preferences in onCreate, then overwritten by the Graph profile's email when
     * the profile has one; FBLoginPost saves this value rather than anything from its own reply.
     */
    public String USEREMAIL = null;
    /**
     * Bound in onCreate after the Facebook listener is attached but before any click can run, so
     * that listener can still use it.
     */
    TextView forgotPassword = null;
    /**
     * Alias of this, set in onCreate; used to finish the screen and as the package context for the
     * deep-link router check.
     */
    LoginActivity session = null;

    /**
     * Created at construction so onActivityResult can forward results into it; the Facebook
     * callbacks registered on it only run through that forwarding.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Shows a modal error dialog for Facebook login failures. The form controls come back only in
     * the Ok handler, so callers hide the spinner themselves before calling this.
     */
    void facebookError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Chain together various setter methods to set the dialog characteristics
        builder.setMessage("There was an error logging in with Facebook. Please check your Internet connection and try again. Contact us at support.example if problem continues.").setTitle("Error");
// Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                TextView errorText = (TextView) findViewById(R.id.errorText);
                // The error text is made visible with whatever text it last held, because this
                // dialog never sets it.
                errorText.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                forgotPassword.setVisibility(View.VISIBLE);
                emailWrapper.setVisibility(View.VISIBLE);
                passwordWrapper.setVisibility(View.VISIBLE);
                loginOtherOptions.setVisibility(View.VISIBLE);
                // Hit tracker
                if (myTracker != null) {
                    // Records that the Facebook flow ended without a usable reply from the login
                    // server.
                    myTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("User")
                            .setAction("Facebook login")
                            .setLabel("No response from AccuRadio")
                            .build());
                }
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shared failure path for a failed request write or an unparseable reply. It sets the
     * connection error message, restores the form controls and logs a system-level failure event,
     * but leaves the spinner to the caller.
     */
    public void loginError() {

        TextView errorText = (TextView) findViewById(R.id.errorText);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText("There was an error connecting to AccuRadio. Please try again.");
        loginButton.setVisibility(View.VISIBLE);
        emailWrapper.setVisibility(View.VISIBLE);
        forgotPassword.setVisibility(View.VISIBLE);
        passwordWrapper.setVisibility(View.VISIBLE);
        loginOtherOptions.setVisibility(View.VISIBLE);

        // Hit tracker
        if (myTracker != null) {
            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("User")
                    .setAction("Login")
                    .setLabel("Failed system-level")
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This forwarding is what delivers the Facebook login result to the callback registered on
        // the button; without it onSuccess, onCancel and onError would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize tracker
        myTracker = ((AccuRadioApplication) getApplication())
                .getDefaultTracker();
        session = this;
        // Both values were saved by setUsername on an earlier successful login.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        USERID = settings.getString("user_id", null);
        USEREMAIL = settings.getString("user_email", null);
        // If already logged in, boot out.
        if (USERID!=null) {
            // Starts the main screen and finishes this one before any layout is set, so none of
            // the view fields are bound on this path.
            Intent intent = new Intent(getApplicationContext(), NavigatorActivity.class);
            startActivityForResult(intent, 0);
            session.finish();
            overridePendingTransition(R.animator.fadeout, R.animator.fadein);
        // If not logged in, render UI.
        } else {
            setContentView(R.layout.login);
            // The login layout is shown without an action bar.
            getSupportActionBar().hide();

            final ImageButton fbButton = (ImageButton) findViewById(R.id.facebookLogin);
            loginButton = (Button) findViewById(R.id.submitButton);
            loginOtherOptions = (LinearLayout) findViewById(R.id.loginOtherOptions);
            Button registerPage = (Button) findViewById(R.id.switchToRegisterButton);
            loginLoading = (ProgressBar) findViewById(R.id.loginLoading);
            final EditText userEmail = (EditText) findViewById(R.id.userEmail);
            final EditText userPassword = (EditText) findViewById(R.id.userPassword);
            emailWrapper = (LinearLayout) findViewById(R.id.emailWrapper);
            passwordWrapper = (LinearLayout) findViewById(R.id.passwordWrapper);
            // A Facebook tap hides the form and shows the spinner, logs the start, registers the
            // result callback and then opens the SDK login.
            fbButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loginLoading.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    forgotPassword.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    loginOtherOptions.setVisibility(View.GONE);
                    TextView promoText = (TextView) findViewById(R.id.promoText);
                    promoText.setVisibility(View.GONE);
                    // Hit tracker
                    if (myTracker != null) {
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Facebook login")
                                .setLabel("Started")
                                .build());
                    }
                    // The callback is registered on every tap, before logInWithReadPermissions, so
                    // it is in place when the result returns through onActivityResult.
                    LoginManager.getInstance().registerCallback(callbackManager,

                            new FacebookCallback<LoginResult>() {

                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    // Re-hides the form on success, since the SDK login screen sat
                                    // in front of this one meanwhile.
                                    loginLoading.setVisibility(View.VISIBLE);
                                    loginButton.setVisibility(View.GONE);
                                    forgotPassword.setVisibility(View.GONE);
                                    emailWrapper.setVisibility(View.GONE);
                                    passwordWrapper.setVisibility(View.GONE);
                                    loginOtherOptions.setVisibility(View.GONE);
                                    TextView promoText = (TextView) findViewById(R.id.promoText);
                                    promoText.setVisibility(View.GONE);
                                    // Asks the Graph API for the current user's own node, using
                                    // the token the SDK just stored; the parameters set below
                                    // limit the reply to id, name, email, gender and birthday.
                                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + AccessToken.getCurrentAccessToken().getUserId(),
                                            null, HttpMethod.GET, new GraphRequest.Callback()
                                            {
                                                @Override
                                                public void onCompleted(GraphResponse response) {
                                                    // A failed profile request gives a null object; that
                                                    // path hides the spinner and falls back to
                                                    // facebookError.
                                                    JSONObject object = response.getJSONObject();
                                                    final String fbUserId;
                                                    // a failed profile request has no JSON object
                                                    if (object == null) {
                                                        loginLoading.setVisibility(View.GONE);
                                                        facebookError();
                                                        return;
                                                    }
                                                    try {
                                                        // The profile may lack an email (for example, when
                                                        // that permission was declined), and then USEREMAIL
                                                        // keeps its earlier value.
                                                        if (object.has("email")) {
                                                            USEREMAIL = object.getString("email");
                                                        }
                                                        // A reply without "id" throws JSONException, which
                                                        // is only logged below, so the spinner stays up and
                                                        // the form stays hidden.
                                                        fbUserId = object.getString("id");

                                                        // The task is started from the main looper because
                                                        // AsyncTask is meant to be executed on the UI
                                                        // thread, and its onPostExecute updates views.
                                                        Handler h = new Handler(Looper.getMainLooper());
                                                        h.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Log.d("handler", "inside handler");
                                                                FBLoginPost backgroundTask = new FBLoginPost();
                                                                // The Facebook user id becomes the last path segment
                                                                // of the request in FBLoginPost.
                                                                backgroundTask.execute(fbUserId);
                                                            }
                                                        });
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "id,name,email,gender,birthday");
                                    request.setParameters(parameters);
                                    // Runs off the UI thread; onCompleted is called with the
                                    // response once it arrives.
                                    request.executeAsync();
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling restores every control hidden by the tap, promo
                                    // text included, and logs the abort.
                                    loginLoading.setVisibility(View.GONE);
                                    loginButton.setVisibility(View.VISIBLE);
                                    forgotPassword.setVisibility(View.VISIBLE);
                                    emailWrapper.setVisibility(View.VISIBLE);
                                    passwordWrapper.setVisibility(View.VISIBLE);
                                    loginOtherOptions.setVisibility(View.VISIBLE);
                                    TextView promoText = (TextView) findViewById(R.id.promoText);
                                    promoText.setVisibility(View.VISIBLE);
                                    // Hit tracker
                                    if (myTracker != null) {
                                        myTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("User")
                                                .setAction("Facebook login")
                                                .setLabel("Aborted or failed")
                                                .build());
                                    }
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    // An SDK error is handled like a cancel: same restored
                                    // controls and same analytics label.
                                    loginLoading.setVisibility(View.GONE);
                                    loginButton.setVisibility(View.VISIBLE);
                                    forgotPassword.setVisibility(View.VISIBLE);
                                    emailWrapper.setVisibility(View.VISIBLE);
                                    passwordWrapper.setVisibility(View.VISIBLE);
                                    loginOtherOptions.setVisibility(View.VISIBLE);
                                    TextView promoText = (TextView) findViewById(R.id.promoText);
                                    promoText.setVisibility(View.VISIBLE);
                                    // Hit tracker
                                    if (myTracker != null) {
                                        myTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("User")
                                                .setAction("Facebook login")
                                                .setLabel("Aborted or failed")
                                                .build());
                                    }
                                }

                            });
                // Requests the email and public_profile read permissions; the outcome comes back
                // through onActivityResult to the callback above.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile"));

                }
            });

            // Opening password recovery logs an event and starts ForgotPasswordActivity with the
            // same fade transition used elsewhere.
            forgotPassword = (TextView) findViewById(R.id.forgotPassword);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Hit tracker
                    if (myTracker!=null) {
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Forgot password")
                                .build());
                    }
                    Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.animator.fadeout, R.animator.fadein);
                }
            });

            registerPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Registration opens as a separate screen on top of this one, which is not
                    // finished.
                    Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.animator.fadeout, R.animator.fadein);
                }
            });

            // An email/password tap logs the start, hides the form and hands the encoded fields to
            // LoginPost.
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Hit tracker
                    if (myTracker!=null) {
                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("User")
                                .setAction("Login")
                                .setLabel("Started")
                                .build());
                    }
                    loginLoading.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    forgotPassword.setVisibility(View.GONE);
                    emailWrapper.setVisibility(View.GONE);
                    passwordWrapper.setVisibility(View.GONE);
                    loginOtherOptions.setVisibility(View.GONE);
                    TextView promoText = (TextView) findViewById(R.id.promoText);
                    promoText.setVisibility(View.GONE);
                    // The email is lowercased before sending, and the password is sent as typed.
                    final String email = userEmail.getText().toString().toLowerCase();
                    final String password = userPassword.getText().toString();
                    // Encode before sending
                    String cleanEmail = null;
                    String cleanPassword = null;
                    try {
                        // URL-encoding stops characters such as & and = from breaking the form
                        // body; for example "p&w=1" becomes "p%26w%3D1", and a space becomes "+".
                        cleanEmail = URLEncoder.encode(email, "UTF-8");
                        cleanPassword = URLEncoder.encode(password, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Start the login request from the main thread
                    final String finalCleanEmail = cleanEmail;
                    final String finalCleanPassword = cleanPassword;
                    // The click already runs on the main thread, so posting only postpones the
                    // task start until this handler returns.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            LoginPost backgroundTask = new LoginPost();
                            backgroundTask.execute(finalCleanEmail, finalCleanPassword);
                        }
                    });
                }
            });

            // One-time notice flag: it is set and committed before the dialog is shown, so the
            // notice appears at most once, even if it is dismissed without reading.
            boolean alert = settings.getBoolean("alert", false);

            if (!alert) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("alert", true);
                editor.commit();
                new MaterialDialog.Builder(this)
                        .content(Html.fromHtml("<html><body> <p>Dear Listener, </p><p>AccuRadio has updated its <a href=\"https://help.example/hc/en-us/articles/115004292373-Privacy-Policy\" target=\"_blank\">Privacy Policy</a> to implement changes required by the EU's \"General Data Protection Regulation (GDPR)\" effective today. If you reside in the EU/EEA, you may now elect to prohibit us from collecting any personal information about you. If you don't reside in the EU/EEA, AccuRadio nonetheless hopes that you review the updated Privacy Policy, as certain other updates apply to all listeners.</p><p>If you reside in the EU/EEA and want to elect to prohibit personal data collection, please contact our <a href=\"https://help.example/hc/en-us/requests/new\" target=\"_blank\">Help Desk</a>. If you're an EU/EEA listener who prefers to receive more relevant ads from us, you also must elect to continue this arrangement, but we will inform you shortly about your method for making your election.</p><p>Please refer to our <a href=\"https://help.example/hc/en-us/articles/115004292373-Privacy-Policy\" target=\"_blank\">Privacy Policy</a>  for details about the new GDPR rules, as well as other details about our data collection protocols.</p><p>Keep listening and enjoying AccuRadio!</p></body></html>"))
                        .positiveText("OK")
                        .show();
            }
        }
    }

    /**
     * Persists the login that onCreate checks on the next launch; commit writes synchronously, so
     * the values are stored before the callers start NavigatorActivity.
     */
    public void setUsername(String id, String email) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_id",id);
        editor.putString("user_email",email);
        editor.commit();
    }

    /**
     * Runs the email/password login off the UI thread. params[0] and params[1] must already be
     * URL-encoded email and password. doInBackground returns the raw response body, or the
     * "sys-error" sentinel when writing the request fails; onPostExecute interprets it on the UI
     * thread.
     */
    public class LoginPost extends AsyncTask<String, String, String> {

        protected String doInBackground(final String... params) {
            String fullResponse = "";
            DataOutputStream wr = null;
            String targetURL = "";
            // The CSRF token and its cookie string are read from preferences where other code
            // stored them; this task only reads them.
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final String csrf = settings.getString("csrf",null);
            final String session_id = settings.getString("csrf_cookie",null);
            // Specify data to send
            String urlParameters = "email=" + params[0] + "&password=" + params[1] + "&site=mobile";

            // Log request without the password
            Log.d("Generic Post Request", "email=" + params[0] + "&password=***&site=mobile");
            // With email a%40b.com and password p%26w the body built above is
            // email=a%40b.com&password=p%26w&site=mobile, and the log line prints *** in place of
            // the password.
            targetURL = "https://www.music-site.example/listener/dj-login/2013/";

            Log.d("Generic Post Request", targetURL);

            URL url = null;
            try {
                url = new URL(targetURL);
                Log.d("Login","Got through end of try 0");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection connection = null;
            try {
                //Create connection
                connection = (HttpURLConnection)url.openConnection();
                Log.d("Login","Got through end of try 1");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Output must be enabled before getOutputStream is called to write the form body;
            // caching is turned off so each login reaches the server.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            // Strip line breaks from the CSRF token
            final String new_csrf = csrf.replace("\n","").replace("\r","");
            //Set Header Options
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Line breaks were stripped from the token above because a header value cannot contain
            // them. The same token is sent under two header names, with the stored cookie string
            // and a Referer set to the site's origin.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Cookie", session_id);
            connection.setRequestProperty("X-CSRFToken", new_csrf);
            connection.setRequestProperty("HTTP_X_CSRFTOKEN", new_csrf);
            connection.setRequestProperty("Referer", "https://www.music-site.example");

            Log.d("Login","Got through end of try 1b");

            try {
                //Send request
                wr = new DataOutputStream(connection.getOutputStream ());
                // writeBytes keeps only the low byte of each char, which loses nothing here
                // because URL-encoded text is pure ASCII.
                wr.writeBytes(urlParameters);
                Log.d("Generic Post Request","Data written");
            } catch (IOException e) {
                Log.d("Login","error error error");
                e.printStackTrace();
                // The return value is fixed before the finally block runs, so any response read
                // there cannot replace "sys-error".
                return "sys-error";
            } finally {
                // The response is read only when the output stream was opened; if getOutputStream
                // itself failed, wr is null and nothing is read.
                if (wr != null) {
                    Log.d("Generic Post Request","Output is not null");
                    try {
                        // Flushing and closing the body completes the request before the response
                        // stream is requested.
                        wr.flush();
                        wr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        // getInputStream throws for HTTP error statuses; that is caught below and
                        // leaves fullResponse empty, which later fails JSON parsing and ends in
                        // loginError.
                        InputStream responseStream = connection.getInputStream();
                        if(responseStream!=null) {
                            InputStreamReader streamReader = new InputStreamReader(responseStream);
                            BufferedReader bufferedReader = new BufferedReader(streamReader);

                            try {
                                String line;
                                // Lines are joined without separators, which still parses as long
                                // as the reply is JSON.
                                while ((line = bufferedReader.readLine()) != null) {
                                    fullResponse += line;
                                }
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Disconnect runs whether or not reading succeeded, but only on this path
                        // where the body was written.
                        connection.disconnect();
                    }
                }
            }
            return fullResponse;
        }

        public void onPostExecute(String message) {
            //process message
            Log.d("LoginPost Response", message);
            // The spinner is hidden first, whatever the outcome.
            loginLoading.setVisibility(View.GONE);
            // The sentinel from a failed write goes to loginError instead of the JSON parser.
            if (message == "sys-error") {
                loginError();
            }
            else
            {
                JSONObject object;
                try {
                    // An empty body or a non-JSON reply throws JSONException and is treated as a
                    // system failure below.
                    object = new JSONObject(message);
                    // Only a "status" of "ok" counts as success; a missing status key throws and
                    // is handled like bad JSON.
                    if (object.getString("status").equals("ok")) {
                        // The server's username is saved as user_id, the key onCreate checks to
                        // skip this screen.
                        final String username = object.getString("username");
                        String email = object.getString("email");
                        setUsername(username, email);
                        Intent intent = new Intent(getApplicationContext(), NavigatorActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // A deep link's router that started this screen follows its link once this one finishes.
                        if (!new ComponentName(session, DeepLinkRouter.class).equals(getCallingActivity())) startActivity(intent);
                        // The screen finishes in both cases, so a caller that used
                        // startActivityForResult gets control back.
                        session.finish();
                        overridePendingTransition(R.animator.fadeout, R.animator.fadein);
                        // Hit tracker
                        if (myTracker!=null) {
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("Login")
                                    .setLabel("Success")
                                    .build());
                        }
                    } else {
                        // Any status other than "ok" means wrong credentials: the message is set,
                        // the form is restored and a failure event is logged.
                        TextView errorText = (TextView) findViewById(R.id.errorText);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("Email/password combination incorrect. Please try again.");
                        loginButton.setVisibility(View.VISIBLE);
                        forgotPassword.setVisibility(View.VISIBLE);
                        emailWrapper.setVisibility(View.VISIBLE);
                        passwordWrapper.setVisibility(View.VISIBLE);
                        loginOtherOptions.setVisibility(View.VISIBLE);
                        // Hit tracker
                        if (myTracker!=null) {
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("Login")
                                    .setLabel("Failed")
                                    .build());
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // The user sees the same connection error as for a failed write.
                    loginError();
                }
            }
        }

    }

    /**
     * Runs the Facebook-backed login off the UI thread. params[0] is the Facebook user id, placed
     * in the URL path; no body is written. doInBackground returns the response body, or "nothing"
     * when no response stream could be opened.
     */
    public class FBLoginPost extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {
            Log.d("FBLoginPost", "Fired");
            String fullResponse = "";
            String targetURL = "";
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final String csrf = settings.getString("csrf",null);
            final String session_id = settings.getString("csrf_cookie",null);

            // For an id of 123 the request path ends in /fb-login-mobile/123/.
            targetURL = "https://www.music-site.example/listener/fb-login-mobile/"+params[0]+"/";

            URL url = null;
            try {
                url = new URL(targetURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection connection = null;
            try {
                //Create connection
                connection = (HttpURLConnection)url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The headers match LoginPost: stored cookie, CSRF token without line breaks, Referer
            // and form content type.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            // Strip line breaks from the CSRF token
            final String new_csrf = csrf.replace("\n","").replace("\r","");

            //Set Header Options
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Cookie", session_id);
            connection.setRequestProperty("X-CSRFToken", new_csrf);
            connection.setRequestProperty("HTTP_X_CSRFTOKEN", new_csrf);
            connection.setRequestProperty("Referer", "https://www.music-site.example");

            InputStream responseStream = null;
            try {
                // With no body written, getInputStream sends the request and reads the reply in
                // one step; a failure or an HTTP error status leaves responseStream null.
                responseStream = connection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(responseStream==null) {
                // The "nothing" sentinel becomes the Facebook error dialog in onPostExecute.
                return "nothing";
            }
            else {
                InputStreamReader streamReader = new InputStreamReader(responseStream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);

                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        fullResponse += line;
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Disconnect is reached only after a stream was opened, since the null case returns
            // earlier.
            connection.disconnect();
            return fullResponse;
        }

        /**
         * Interprets the reply on the UI thread: the sentinels map to error dialogs or messages,
         * and otherwise the reply is parsed as JSON.
         */
        public void onPostExecute(String message) {
            //process message
            loginLoading.setVisibility(View.GONE);
            if (message.equals("nothing")) {
                facebookError();
            }
            else if (message.equals("sys-error")) {
                loginError();
            }
            else
            {
                JSONObject object;
                try {
                    object = new JSONObject(message);
                    // As in LoginPost, only a "status" of "ok" counts as success, and a missing
                    // key is handled like bad JSON.
                    if (object.getString("status").equals("ok")) {
                        String username = object.getString("username");
                        // The email comes from the Graph profile read earlier, or keeps its value
                        // from preferences when the profile had none.
                        String email = USEREMAIL;
                        setUsername(username, email);

                        // Hit tracker
                        if (myTracker!=null) {
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("Facebook login")
                                    .setLabel("Success")
                                    .build());
                        }
                        // The main screen is opened only after the login is persisted and the
                        // success event is sent.
                        Intent intent = new Intent(getApplicationContext(), NavigatorActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // A deep link's router that started this screen follows its link once this one finishes.
                        if (!new ComponentName(session, DeepLinkRouter.class).equals(getCallingActivity())) startActivity(intent);
                        // The screen finishes whether or not NavigatorActivity was started,
                        // handing control back to a caller that used startActivityForResult.
                        session.finish();
                        overridePendingTransition(R.animator.fadeout, R.animator.fadein);
                    } else {
                        // A non-"ok" status shows the error text with whatever message it last
                        // held and restores the form, but the promo text stays hidden.
                        TextView errorText = (TextView) findViewById(R.id.errorText);
                        errorText.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.VISIBLE);
                        forgotPassword.setVisibility(View.VISIBLE);
                        emailWrapper.setVisibility(View.VISIBLE);
                        passwordWrapper.setVisibility(View.VISIBLE);
                        loginOtherOptions.setVisibility(View.VISIBLE);
                        // Hit tracker
                        if (myTracker!=null) {
                            myTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("Facebook login")
                                    .setLabel("Error response from AccuRadio")
                                    .build());
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable replies fall back to the Facebook error dialog, whose Ok button
                    // restores the form.
                    facebookError();
                }
            }
        }

    }

}
