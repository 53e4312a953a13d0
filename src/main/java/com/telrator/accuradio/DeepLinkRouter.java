/*
 * Resolves an incoming link to a screen. It first checks that a user id is stored, then strips the
 * site prefix from the intent's data, asks the deep_link endpoint what the path means, and routes
 * by the reply. A "brand" reply opens NavigatorActivity on that brand. A "channel" reply creates a
 * channel through a POST and then starts Player with the returned id. An unreadable or unknown
 * reply falls back to NavigatorActivity's default view. The network work runs in AsyncTask
 * subclasses whose onPostExecute chains to the next step, and they share the outer instance's user
 * id, first-artist field and context.
 */
package com.telrator.accuradio;

import com.telrator.accuradio.ui.NavigatorActivity;
import com.telrator.accuradio.utils.HostSetting;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkRouter extends AppCompatActivity  {
    /**
     * Channel id that fireCopy passes as the first argument to CreateChannel.
     */
    String COID;
    /**
     * Outer instance kept so the inner tasks can use it as a Context for preferences, dialogs and
     * intents.
     */
    DeepLinkRouter thisActivity;
    /**
     * Stored user id from preferences; onCreate branches on it being null, and CreateChannel sends
     * it as the u form field.
     */
    String USERID;
    String USEREMAIL;
    /**
     * Artist id taken from a channel reply's optional subobject and handed to Player as
     * first_artist; stays null when the reply has none.
     */
    String FIRST_ARTIST;

    /**
     * Opens the navigator on a brand: param is the reply's object value and name the brand name.
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing NavigatorActivity in the task forward and closes
     * the activities above it, instead of stacking another copy.
     */
    public void brandOpen(String param,String name){
        Intent detailsIntent = new Intent(getApplicationContext(), NavigatorActivity.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailsIntent.putExtra("param", param);
        detailsIntent.putExtra("name", name);
        startActivity(detailsIntent);
    }

    /**
     * Fallback route used whenever the reply cannot be parsed, lacks a key, is not ok or has an
     * unknown category; it sends the literal param "default".
     */
    public void defaultOpen(){
        Intent detailsIntent = new Intent(getApplicationContext(), NavigatorActivity.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailsIntent.putExtra("param", "default");
        startActivity(detailsIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        // Cleared on each creation so a channel reply without subobject passes null to Player.
        FIRST_ARTIST = null;


        // Get Preferences
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

        USERID = SP.getString("user_id", null);
        USEREMAIL = SP.getString("user_email", null);

        // Without a stored user the link is not resolved yet; the login screen runs for a result,
        // and onActivityResult decides whether to recreate this activity and start again.
        if(USERID == null) {

            Intent i = new Intent(getApplicationContext(),
                    LoginActivity.class);
            startActivityForResult(i, 0);




        } else {

            String dataString = getIntent().getData().toString();
            dataString = dataString.replace("http://www.streaming.example","");
            dataString = dataString.replace("#!/","");
            Log.d("URL dataString",dataString);


            // The path is appended unencoded as the path query value, giving
            // .../deep_link/?path=/channel/jazz in the example above.
            final String nameURL = "http://www.streaming.example/c/m/json/deep_link/?path="+dataString;


            // AsyncTask.execute must be called from the main thread, so the task start is posted
            // through a Handler on the main looper.
            Handler h = new Handler(Looper.getMainLooper());
            // optional, just to run on the UI thread.
            h.post(new Runnable() {
                @Override
                public void run() {
                    new JSONFetchDeepLink().execute(nameURL);
                }
            });




        }




    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the login screen: with a user now stored the link is resolved, else the router closes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", null) != null) {
            recreate();
        } else {
            finish();
        }
    }

    /**
     * Downloads the deep-link lookup for the URL in params[0] and, back on the main thread, turns
     * the JSON reply into a route.
     */
    public class JSONFetchDeepLink extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {
            // The URL passes through HostSetting.INSTANCE.resolve before the GET is built.
            HttpGet httppost = new HttpGet(HostSetting.INSTANCE.resolve(params[0]));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;

            try {

                // A failed request only logs; response stays null and the steps below turn that
                // into an empty result.
                response = httpclient.execute(httppost);

            } catch (Exception e) {
                Log.e("JSONObject",
                        "error in http connection " + e.toString());
            }

            // Read content
            InputStream inputStream = null;
            try {
                // With a null response getEntity throws and the catch absorbs it, logging only
                // when a response did arrive; inputStream then stays null.
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();
            } catch (Exception e) {
                if (response != null) {
                    Log.e("JSONObject",
                            "error in http connection " + e.toString());
                }
            }

            // Convert response to string using String Builder
            BufferedReader bReader;
            StringBuilder sBuilder = new StringBuilder();

            try {

                // A null inputStream makes this throw, so a failed request ends with an empty
                // string, which onPostExecute cannot parse and routes to defaultOpen. Each line
                // gets its newline back, keeping the JSON text intact.
                bReader = new BufferedReader(new InputStreamReader(inputStream,
                        "UTF-8"), 8);
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }
                inputStream.close();

            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
                return "";

            }
            return sBuilder.toString();


        }

        @Override
        public void onPostExecute(String result) {
            JSONObject reply;
            String category;
            String objectValue;
            String name;
            String brandName;


            String status;


            try {

                reply = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                defaultOpen();
                return;
            }
            Log.d("deep link",result);

            try {
                // The reply must carry status "ok"; a missing status or any other value falls back
                // to the default screen.
                status = reply.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                defaultOpen();
                return;
            }
            if(!status.equals("ok")){
                defaultOpen();
                return;
            }

            try {
                Log.d("deep link","Is ok!");
                // Category and object are required for every route; e.g.
                // {"status":"ok","category":"brand","object":"b1","name":"Jazz"} leads to
                // brandOpen("b1","Jazz").
                category = reply.getString("category");
                objectValue = reply.getString("object");


                if(category.equals("channel")) {
                    Log.d("deep link","channel!");
                    Log.d("deep link",objectValue);
                    // A channel reply also needs name; subobject is optional and becomes the first
                    // artist.
                    name = reply.getString("name");

                    if(reply.has("subobject")) {
                        FIRST_ARTIST = reply.getString("subobject");
                        Log.d("deep link",FIRST_ARTIST);
                    }

                    Handler h = new Handler(Looper.getMainLooper());
                    final String finalObjectValue = objectValue;
                    final String finalName = name;
                    // Channel creation starts as a new task posted to the main looper, so this
                    // callback returns before it begins.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            new CreateChannel().execute(finalObjectValue,finalName);
                        }
                    });


                } else if(category.equals("brand")){
                    brandName = reply.getString("name");
                    brandOpen(objectValue,brandName);
                } else {
                    defaultOpen();
                    return;
                }
            } catch (JSONException e) {
                // Any key missing in the ok branch, including name, also ends on the default
                // screen.
                e.printStackTrace();
                defaultOpen();
                return;
            }




        }


    }



    /**
     * Creates a channel on the server from an object id and a name, then opens Player on the id
     * the server returns, or shows an error dialog and starts FetchCSRF.
     */
    public class CreateChannel extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... channel) { // channel object id, channel name

            HttpURLConnection conn = null;
            DataOutputStream dos = null;


            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(thisActivity);
            // The CSRF token and cookie come from preferences; the token defaults to an empty
            // string and the cookie to null.
            String csrf = sp.getString("csrf", "");
            String csrf_cookie = sp.getString("csrf_cookie", null);

            // Form body: object id and name are URI-encoded, while the user id is appended as
            // stored.
            String params = "o="+Uri.encode(channel[0])+"&name="+Uri.encode(channel[1])+"&u="+USERID;

            String urlString = "https://www.streaming.example/c/m/json/channel/";


            URL url = null;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Allow Inputs & Outputs
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Enable POST method
            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            // Line breaks are removed from the token so it fits in a single header value.
            csrf = csrf.replace("\n", "");
            csrf = csrf.replace("\r", "");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            // The same token goes into two headers, together with the stored cookie and a Referer
            // on the site.
            conn.setRequestProperty("Cookie", csrf_cookie);
            conn.setRequestProperty("X-CSRFToken", csrf);
            conn.setRequestProperty("HTTP_X_CSRFTOKEN", csrf);
            conn.setRequestProperty("Referer", "https://www.streaming.example");





            try {

                // An IOException while writing the body is only printed, and the response code is
                // still read below.
                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(params);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (dos != null) {

                    try {
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            // If getResponseCode throws, this starting value remains and takes the same path as
            // any non-OK code.
            int serverResponseCode = 123;
            try {
                serverResponseCode = conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Any status other than 200 sends a "play launch error" event labelled with the code
            // and returns "error", the string onPostExecute checks for.
            if(serverResponseCode != HttpURLConnection.HTTP_OK){

                // the server did not accept the request

                ((AccuRadioApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("play launch error")
                        .setLabel(serverResponseCode+"")
                        .build());



                return "error";
            }



            InputStream is = null;
            try {
                is = conn.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Lines are joined without separators, and onPostExecute parses the joined text as one
            // JSON object.
            InputStreamReader myInputStreamReader = new InputStreamReader(is);
            BufferedReader in = new BufferedReader(myInputStreamReader);
            String return_string = "";
            String inputLine;
            try {
                while ((inputLine = in.readLine()) != null)
                    return_string += inputLine;
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.disconnect();
            return return_string;


        }


        @Override
        public void onPostExecute(String result) {
            JSONObject reply;
            JSONObject id;
            String name;
            String oid;

            // The error path builds a dialog whose Ok button only dismisses it, and posts a
            // FetchCSRF task built with the application context.
            if (result.equals("error")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setMessage("There was an error opening this channel. Please ensure you are connected to the Internet and try again.")
                        .setTitle("Error");


                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });



                Handler h = new Handler(Looper.getMainLooper());
                // optional, just to run on the UI thread.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        new FetchCSRF(thisActivity.getApplicationContext()).execute();
                    }
                });





                AlertDialog dialog = builder.create();
                dialog.show();


            } else {
                try {
                    // A success reply must hold name and an _id object with $oid; a JSONException
                    // here is only printed, so no screen opens.
                    reply = new JSONObject(result);
                    name = reply.getString("name");
                    id = reply.getJSONObject("_id");
                    oid = id.getString("$oid");

                    // fire event
                    ((AccuRadioApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setAction("player_launch")
                            .setLabel(name)
                            .build());


                    // Player receives the channel's oid and name, the first artist from the
                    // deep-link reply (possibly null), and the bparam and bname extras.
                    Intent detailsIntent = new Intent(thisActivity.getApplicationContext(), Player.class);
                    detailsIntent.putExtra("oid", oid);
                    detailsIntent.putExtra("bparam", "home");
                    detailsIntent.putExtra("bparam", "browse");
                    detailsIntent.putExtra("bname", "Home");
                    detailsIntent.putExtra("first_artist", FIRST_ARTIST);
                    detailsIntent.putExtra("name", name);
                    startActivity(detailsIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Fetches the URL in params[0] without HostSetting resolution and hands the text to fireCopy.
     */
    public class JSONFetchName extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {
            HttpGet httppost = new HttpGet(params[0]);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;

            try {

                response = httpclient.execute(httppost);

            } catch (Exception e) {
                Log.e("JSONObject",
                        "error in http connection " + e.toString());
            }

            // Read content
            InputStream inputStream = null;
            try {
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();
            } catch (Exception e) {
                if (response != null) {
                    Log.e("JSONObject",
                            "error in http connection " + e.toString());
                }
            }

            // Convert response to string using String Builder
            BufferedReader bReader;
            StringBuilder sBuilder = new StringBuilder();

            try {

                // As in JSONFetchDeepLink, a failed request leaves inputStream null and yields an
                // empty string; fireCopy then throws JSONException, which onPostExecute only
                // prints.
                bReader = new BufferedReader(new InputStreamReader(inputStream,
                        "UTF-8"), 8);
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }
                inputStream.close();

            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
                return "";

            }
            return sBuilder.toString();


        }

        @Override
        public void onPostExecute(String result) {


            try {
                fireCopy(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }



        }


    }

    /**
     * Reads name from a JSON reply and posts a CreateChannel task for COID under that name. COID
     * is captured into a final local when fireCopy runs, before the task starts.
     */
    public void fireCopy(String result) throws JSONException {
        JSONObject reply;
        String name;

        reply = new JSONObject(result);
        name = reply.getString("name");

        final String finalName = name;
        final String channelID = COID;

        Handler h = new Handler(Looper.getMainLooper());
        // optional, just to run on the UI thread.
        h.post(new Runnable() {
            @Override
            public void run() {
                new CreateChannel().execute(channelID,finalName);
            }
        });


    }
}
