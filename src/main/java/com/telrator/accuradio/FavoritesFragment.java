/*
 * Shows the signed-in user's favorite channels as a list and lets the user play or remove one.
 * onCreateView reads the user id from default shared preferences and queues an accuRequest. That
 * task downloads the favorites JSON in the background, fills mylist with one string map per
 * channel and, back on the main thread, binds those maps to a LazyAdapter and wires tap and
 * long-press handlers. A REFRESH_NAVIGATOR local broadcast repeats the download. A confirmed
 * long-press drops the row from the shown list at once, then runs DeleteChannelPost, which posts
 * the removal with the CSRF token and cookie stored in preferences.
 */
package com.telrator.accuradio;

import android.app.AlertDialog;
import com.telrator.accuradio.utils.HostSetting;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ListFragment, getListView and setListAdapter work on the list view inside the inflated
 * layout.
 */
public class FavoritesFragment extends ListFragment {

    /**
     * Action of the local broadcast that makes this fragment reload its favorites; the receiver
     * compares only this action string.
     */
    public static final String REFRESH_NAVIGATOR = "com.telrator.accuradio.playercommand.REFRESH_NAVIGATOR";
    public LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mReceiver;
    /**
     * Read from the "user_id" preference in onCreateView and appended to both the favorites URL
     * and the removal form; a null value blocks only the broadcast refresh, while the first load
     * runs whatever its value.
     */
    public String USERID = null;
    public String CSRF = null;
    public String USEREMAIL = null;
    ListView lv = null;

    /**
     * Rows built by accuRequest, one map per channel with keys id, name, oldid, image, oid and
     * description; a successful load replaces it, and a refresh broadcast sets it to null.
     */
    ArrayList<HashMap<String, String>> mylist = null;
    public FragmentActivity thisActivity = null;

    /**
     * Calendar months are zero-based, so January gives "0"; the value is fixed when the fragment
     * is created and becomes the cb query value on every tile image URL, making those URLs differ
     * from month to month.
     */
    Calendar c = Calendar.getInstance();
    int monthInt = c.get(Calendar.MONTH);
    String month = Integer.toString(monthInt);

    /**
     * Registers the refresh receiver once the list view exists; onDestroyView unregisters it, so
     * every register here is paired with one unregister there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for onPostExecute, which sets the row listeners on it.
        lv = getListView();

        // get local instance of local broadcast manager
        mLocalBroadcastManager =
                LocalBroadcastManager.getInstance(thisActivity);
        // create intent/message filter
        final IntentFilter filter = new IntentFilter();
        // define what action it will listen for
        filter.addAction(REFRESH_NAVIGATOR);

        // On REFRESH_NAVIGATOR it clears mylist and posts a new accuRequest to the main looper.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(REFRESH_NAVIGATOR)) {
                    Log.d("Favorites Fragment", "REFRESH_NAVIGATOR");
                    Handler handler = new Handler(Looper.getMainLooper());
                    mylist = null;
                    // The reload needs both an attached activity and a stored user id; otherwise
                    // the refresh is dropped and the adapter keeps showing its old rows.
                    if (mylist == null && thisActivity != null && USERID != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new accuRequest().execute("http://www.accuradio.com/c/m/json/favorites/?u=" + USERID);
                            }
                        });
                    }
                }
            }
        };
        // register local broadcast manager
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);
    }

    /**
     * Caches the host activity for the listeners and tasks; onDetach sets it back to null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        thisActivity = getActivity();
    }

    /**
     * Inflates listplaceholder, which must hold the list view and an errorMessage TextView, reads
     * the stored user values and queues the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.listplaceholder, container, false);

        // Preferences are read through thisActivity, so onAttach must already have set it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        USERID = prefs.getString("user_id", null);
        USEREMAIL = prefs.getString("user_email", null);

        Handler handler = new Handler(Looper.getMainLooper());
        // Posting starts the task on a later turn of the main thread, after this lifecycle
        // callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new accuRequest().execute("http://www.accuradio.com/c/m/json/favorites/?u=" + USERID);
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated, so a destroyed view receives no
        // refresh broadcasts.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, listeners and tasks that read thisActivity see null.
        thisActivity = null;
    }

    /**
     * Loads and parses the favorites from the given URL; doInBackground returns "ok" when the
     * channels array had at least one entry and "empty" otherwise, and onPostExecute either builds
     * the list or shows the empty message.
     */
    public class accuRequest extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            HttpClient client = new DefaultHttpClient();
            HttpResponse responseGet = null;
            InputStream is = null;
            HttpEntity resEntityGet = null;
            boolean success = false;
            String jsonResult = "";

            try {
                // A failure here is only logged: is stays null, the read below then fails into its
                // own catch, and jsonResult stays empty.
                HttpGet getRequest = new HttpGet(HostSetting.INSTANCE.resolve(uri[0]));
                responseGet = client.execute(getRequest);
                resEntityGet = responseGet.getEntity();
                is = resEntityGet.getContent();
            } catch (Exception e) {
                Log.e("JSONObject", "error in http connection " + e.toString());
            }

            try {
                // Lines are joined without separators, which JSON parsing does not need; 8 is the
                // reader's buffer size in chars.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                jsonResult = sb.toString();

            } catch (Exception e) {
                Log.e("log_tag", "Error converting result " + e.toString());
            }

            JSONObject jObject = null;
            try {
                // An empty body makes the JSONObject constructor throw, so jObject stays null and
                // the task reports "empty".
                if (jsonResult != null) {
                    jObject = new JSONObject(jsonResult);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray channelsArray = null;

            if (jObject != null) {
                try {
                    channelsArray = jObject.getJSONArray("channels");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A missing or empty channels array leaves mylist untouched and success false.
                if (channelsArray != null && channelsArray.length() > 0) {
                    // A fresh list replaces mylist, so an adapter built earlier keeps the rows it
                    // was given.
                    mylist = new ArrayList<HashMap<String, String>>();
                    try {
                        for (int i = 0; i < channelsArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            JSONObject e = channelsArray.getJSONObject(i);
                            // id is the row's position in the response, held as a string.
                            map.put("id", String.valueOf(i));
                            map.put("name", e.getString("name"));

                            // Channels without uoldid use the default_tile image name; a uoldid of
                            // "abc" gives an image path ending "abc.jpg" with cb set to month.
                            String oldid = "default_tile";
                            if (e.has("uoldid")) {
                                map.put("oldid", e.getString("uoldid"));
                                oldid = e.getString("uoldid");
                            } else {
                                map.put("oldid", "default_tile");
                            }

                            map.put("image", "http://c2.accu.fm/tiles/default/" + oldid + ".jpg?cb=" + month);
                            // oid comes from the nested _id object's $oid field and names the
                            // channel for Player and for the removal request.
                            map.put("oid", e.getJSONObject("_id").getString("$oid"));

                            //Construct custom mix description if necessary
                            JSONArray mixed = e.getJSONArray("added_channels_names");
                            // With two or more mixed names a description is built, so
                            // ["A","B","C"] gives "A custom mix featuring A, B and C." and
                            // ["A","B"] gives "A custom mix featuring A and B."; with fewer, the
                            // channel's own description is used, and a missing
                            // added_channels_names throws out of the loop.
                            if(mixed.length() > 1) {
                                String descriptionTemp = "A custom mix featuring ";
                                for (int x = 0; x < mixed.length(); x++) {
                                    String name = mixed.getString(x);
                                    if(x == mixed.length() - 1) {
                                        descriptionTemp = descriptionTemp + name + ".";
                                    } else if (x == mixed.length() - 2) {
                                        descriptionTemp = descriptionTemp + name + " and ";
                                    } else {
                                        descriptionTemp = descriptionTemp + name  + ", ";
                                    }
                                }

                                map.put("description", descriptionTemp);
                            } else {
                                map.put("description", e.getString("description"));
                            }

                            mylist.add(map);
                        }
                    } catch (JSONException e) {
                        // A parse error ends the loop but keeps the rows already added, and
                        // success is still set below, so a partly read list is shown.
                        Log.e("log_tag", "Error parsing data "+e.toString());
                    }
                    success = true;
                }
            }

            if (success) {
                return "ok";
            } else {
                return "empty";
            }
        }

        /**
         * Runs on the main thread with the value doInBackground returned.
         */
        public void onPostExecute(String result) {
            if (result == "ok") {
                // The list the adapter shows: a refresh may drop or replace mylist while it is on screen.
                final ArrayList<HashMap<String, String>> shownList = mylist;
                final LazyAdapter adapter = new LazyAdapter(thisActivity, shownList, R.layout.channel_images, R.drawable.no_image_new);
                setListAdapter(adapter);

                lv.setTextFilterEnabled(true);
                lv.setLongClickable(true);

                // A long-press asks for confirmation before removing; pos is final so the dialog's
                // button can use it later.
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                    public boolean onItemLongClick(AdapterView<?> l, View v, final int pos, long id) {
                        // The row is read from the adapter rather than mylist, so it matches what
                        // is on screen.
                        HashMap<String, String> o = (HashMap<String, String>) adapter.getItem(pos);

                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(thisActivity);

                        final String coid = o.get("oid");

                        builder.setMessage("Do you want to remove '" + o.get("name") + "' from your favorites?")
                                .setTitle("Remove favorite");

                        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The row leaves the shown list before the server is asked, and
                                // DeleteChannelPost's onPostExecute does nothing, so the row stays
                                // gone whatever the server answers.
                                shownList.remove(pos);
                                // Removing the last row shows the same message as a failed load.
                                if (shownList.size() == 0) {
                                    TextView errorMessageView = ((TextView) getView().findViewById(R.id.errorMessage));
                                    errorMessageView.setText("No favorite channels found.");
                                    errorMessageView.setVisibility(View.VISIBLE);
                                }

                                // Tells the adapter its list shrank, so rows after pos shift up by
                                // one.
                                adapter.notifyDataSetChanged();


                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // DeleteChannelPost reads thisActivity when it is
                                        // constructed here, so the fragment must still be attached
                                        // when this runnable runs.
                                        new DeleteChannelPost().execute(coid);
                                    }
                                });

                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog

                            }
                        });


                        builder.create().show();

                        return true;
                    }
                });

                // A tap opens Player with the channel's oid and name and the favorites source,
                // then sends two analytics events labelled with the name.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        HashMap<String, String> o = (HashMap<String, String>) adapter.getItem(position);

                        Intent i = new Intent(thisActivity.getApplicationContext(), Player.class);


                        i.putExtra("oid", o.get("oid"));
                        i.putExtra("bparam", "favorites");
                        i.putExtra("bname", "Favorites");
                        i.putExtra("name", o.get("name"));

                        startActivity(i);

                        Tracker t = ((AccuRadioApplication) thisActivity.getApplication()).getDefaultTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setAction("player_launch")
                                .setLabel(o.get("name"))
                                .build());

                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setAction("my_channel_launch")
                                .setLabel(o.get("name"))
                                .build());
                    }
                });
            } else {
                // The view can be gone by the time the task ends, so the message is shown only
                // while it exists.
                if (getView() != null) {
                    TextView errorMessageView = ((TextView) getView().findViewById(R.id.errorMessage));
                    errorMessageView.setText("No favorite channels found.");
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the removal of one channel, given by its oid in params[0], for USERID; the response
     * text is returned but not used.
     */
    public class DeleteChannelPost extends AsyncTask<String, String, String> {
        // Taken when the task is made: the fragment may be detached before it runs.
        final Context appContext = thisActivity.getApplicationContext();

        @Override
        protected String doInBackground(String... params) {

            String result = "";
            String requestURL = "https://www.accuradio.com/c/m/json/favorites/remove/";

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
            // These are the values FetchCSRF stores; when it has not stored them, csrf falls back
            // to its default and csrf_cookie to null.
            final String csrf = settings.getString("csrf", "");
            String csrf_cookie = settings.getString("csrf_cookie", null);

            // Form body: an oid of "5f1" and a user id of "42" give "&c=5f1&u=42".
            String postRequest = "&c="+ params[0] +"&u="+ USERID;
            URL url = null;
            try {
                url = new URL(HostSetting.INSTANCE.resolve(requestURL));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // First set the connection parameter
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream is called, and caching is turned off
            // so each removal goes to the server.
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            DataOutputStream output = null;
            // FetchCSRF adds a newline after each body line, so line breaks are stripped before
            // the token goes into headers, which cannot carry them.
            String csrfTrimmedFinal = csrf.replace("\n", "").replace("\r", "");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Cookie", csrf_cookie);
            // The same token is sent under two header names.
            conn.setRequestProperty("X-CSRFToken", csrfTrimmedFinal);
            conn.setRequestProperty("HTTP_X_CSRFTOKEN", csrfTrimmedFinal);
            conn.setRequestProperty("Referer", "https://www.accuradio.com");

            // Send the request :
            try {
                // getOutputStream opens the connection, and writeBytes writes the low byte of each
                // char of the body.
                output = new DataOutputStream(conn.getOutputStream());
                output.writeBytes(postRequest);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            InputStream responseStream = null;
            try {
                // getInputStream completes the exchange; for an error status it throws, which is
                // only logged and leaves result empty.
                responseStream = conn.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader responseStreamReader = null;

            if (responseStream != null) {
                responseStreamReader = new BufferedReader(new InputStreamReader(
                        responseStream));
                String read = null;

                try {
                    while ((read = responseStreamReader.readLine()) != null) {
                        result = result + read;
                    }
                    responseStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Releases the connection whether or not a body was read.
            conn.disconnect();

            return result;
        }

        @Override
        public void onPostExecute(String result) {

        }
    }

}
