/*
 * Shows the user's saved channels as a list. onAttach keeps the host activity, and onCreateView
 * reads the user id from default shared preferences. onActivityCreated then either starts
 * accuRequest or rebinds a list already loaded, and it registers a local receiver that clears the
 * list and fetches again on REFRESH_NAVIGATOR. accuRequest downloads and parses the channel JSON
 * off the main thread, then calls placeHistoryInList, which binds the rows and wires tap-to-play
 * and long-press-to-delete. A delete removes the row locally and posts the removal with
 * DeleteChannelPost; onDestroyView unregisters the receiver and onDetach drops the activity.
 */
package com.telrator.accuradio;

import android.app.AlertDialog;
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
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends ListFragment {

    /**
     * Set in onActivityCreated; the refresh receiver checks it for null before fetching again.
     */
    ListView lv = null;
    /**
     * Each map holds the keys id, name, oldid, image, oid and description. Null means nothing is
     * loaded yet, which makes onActivityCreated fetch. accuRequest assigns it from its background
     * thread.
     */
    ArrayList<HashMap<String, String>> mylist = null;
    /**
     * Set in onAttach and cleared in onDetach; it is the context for preferences, the adapter,
     * dialogs and the tracker.
     */
    public FragmentActivity thisActivity = null;
    public LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mReceiver;
    /**
     * Read from the "user_id" preference in onCreateView and sent as the u parameter of both the
     * fetch and the delete.
     */
    public String USERID = null;
    public String CSRF = null;
    public String USEREMAIL = null;

    public static final String REFRESH_NAVIGATOR = "com.telrator.accuradio.playercommand.REFRESH_NAVIGATOR";

    /**
     * Calendar.MONTH is zero-based, so in March monthInt is 2 and month is "2". It is computed
     * once, when the fragment is constructed.
     */
    Calendar c = Calendar.getInstance();
    int monthInt = c.get(Calendar.MONTH);
    String month = Integer.toString(monthInt);

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Runs after onCreateView, so USERID has already been read from preferences here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lv = getListView();
        // grab a handler that can be used to post to the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // A non-null list means this fragment instance already loaded its data and only the view
        // was recreated, so the rows are rebound without a new request.
        if(mylist == null){
            // The post defers starting the task until the current lifecycle callback has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new accuRequest().execute(new String[]{"http://www.radio-app.example/c/m/json/channel/?u=" + USERID});
                }
            });
        } else {
            placeHistoryInList();
        }
        // Get the local broadcaster
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(thisActivity);
        IntentFilter refreshNavigatorFilter = new IntentFilter();
        refreshNavigatorFilter.addAction(REFRESH_NAVIGATOR);

        // Setup your broadcast receiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registers only this action, but the check keeps other intents from
                // clearing the list.
                if (intent.getAction().equals(REFRESH_NAVIGATOR)) {
                    Log.d("History Fragment", "REFRESH_NAVIGATOR");
                    // Clearing first satisfies the null check below. The old adapter keeps its own
                    // reference until accuRequest rebinds.
                    HistoryFragment.this.mylist = null;
                    if(lv != null) {
                        // grab a handler that can be used to post to the main thread
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        // The URL needs USERID, and the adapter built after the fetch needs the
                        // activity as its context.
                        if (mylist == null && thisActivity != null && USERID != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new accuRequest().execute(new String[]{"http://www.radio-app.example/c/m/json/channel/?u=" + USERID});
                                }
                            });
                        }
                    }

                }
            }
        };

        // Register your broadcast receiver
        mLocalBroadcastManager.registerReceiver(mReceiver, refreshNavigatorFilter);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        thisActivity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.listplaceholder, container, false);
        // thisActivity was set in onAttach, which runs before onCreateView.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        USERID = sharedPrefs.getString("user_id", null);
        USEREMAIL = sharedPrefs.getString("user_email", null);
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with the registration at the end of onActivityCreated, so a recreated view does
        // not leave a second receiver registered.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        thisActivity = null;
    }

    /**
     * Must run on the main thread after lv is set, with mylist holding at least one row.
     */
    public void placeHistoryInList(){

        // The list the adapter shows: a refresh may drop or replace mylist while it is on screen.
        final ArrayList<HashMap<String, String>> shownList = mylist;
        final LazyAdapter adapter = new LazyAdapter(thisActivity, shownList, R.layout.channel_images, R.drawable.no_image);

        setListAdapter(adapter);
        // Enables the list's type-to-filter behaviour.
        lv.setTextFilterEnabled(true);
        lv.setLongClickable(true);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            // Returns true so the long press is consumed and no item click follows it.
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                HashMap<String,String> valueDict = (HashMap<String,String>) adapter.getItem(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

                // The oid is captured now, before the removal below shifts later rows.
                final String coid = valueDict.get("oid");

                builder.setMessage("Do you want to permanently delete '" + valueDict.get("name") + "'?")
                                 .setTitle("Delete channel");

                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The row is removed locally at once. The server's answer is never
                        // checked, because DeleteChannelPost.onPostExecute does nothing.
                        shownList.remove(position);

                        // Once the last row is gone, the same "No history found." message that a
                        // failed fetch shows is displayed.
                        if(shownList.size() == 0 ){
                            TextView emptyView = (TextView)getView().findViewById(R.id.errorMessage);
                            emptyView.setText("No history found.");
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        // Redraws the list after the change to the shared list object.
                        adapter.notifyDataSetChanged();

                        // grab a handler that can be used to post to the main thread
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        // DeleteChannelPost reads the activity's application context when it is
                        // constructed, so it is built here while the fragment is still attached.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new DeleteChannelPost().execute(new String[]{coid});
                            }
                        });

                    }
                });

                // Cancel needs no action; the dialog dismisses itself and the row stays.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String,String> valueDict = (HashMap<String,String>) adapter.getItem(position);

                // The extras name the channel to play and mark the launch as coming from history.
                Intent startIntent = new Intent(thisActivity.getApplicationContext(), Player.class);

                startIntent.putExtra("oid", valueDict.get("oid"));
                startIntent.putExtra("bparam", "history");
                startIntent.putExtra("bname", "History");
                startIntent.putExtra("name", valueDict.get("name"));

                startActivity(startIntent);

                //Get The tracker
                Tracker t = ((AccuRadioApplication) thisActivity.getApplication()).getDefaultTracker();

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("player_launch")
                        .setLabel(valueDict.get("name"))
                        .build());

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("my_channel_launch")
                        .setLabel(valueDict.get("name"))
                        .build());

            }
        });

    }


    /**
     * Returns "ok" only when every channel parsed. Any failure, or an empty or missing
     * user_channels array, returns "empty", and onPostExecute then shows the empty message.
     */
    public class accuRequest extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            InputStream is = null;
            // If the request throws, is stays null. The reader below then throws, and the catch
            // leaves json as "", so new JSONObject("") fails and the task returns "empty".
            try {
                is = httpclient.execute(new HttpGet(uri[0])).getEntity().getContent();
            } catch (Exception e) {
                Log.e("JSONObject", "error in http connection " + e.toString());
            }

            String json = "";

            // read the response body into a string
            try{
                // readLine strips line breaks, so the JSON arrives as one concatenated string,
                // which the parser accepts.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                json = sb.toString();
            }catch(Exception e){
                Log.e("log_tag", "Error converting result "+e.toString());
            }

            String stringResponse = "empty";
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jObj != null){

                JSONArray user_channels = jObj.optJSONArray("user_channels");

                // In both early returns mylist is left untouched, so it keeps its old value, or
                // null after a refresh.
                if(user_channels == null){
                    return stringResponse;
                } else if(user_channels.length() > 0){
                    // The list is replaced only when at least one channel came back.
                    mylist = new ArrayList<HashMap<String, String>>();
                } else {
                    return  stringResponse;
                }
                // A JSONException partway through leaves the rows parsed so far in mylist, but the
                // result stays "empty", so they are not bound here.
                try{
                    for(int i=0;i<user_channels.length();i++ ){
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject newChannel = user_channels.getJSONObject(i);

                        // The id is just the row's position in the response, as a string.
                        map.put("id", String.valueOf(i));
                        map.put("name", newChannel.getString("name"));
                        String tile = "default_tile";
                        if(newChannel.has("uoldid")) {
                            tile = newChannel.getString("uoldid");
                            map.put("oldid", newChannel.getString("uoldid"));
                        } else {
                            map.put("oldid", "default_tile");
                        }
                        // For uoldid "123" in March this builds ".../tiles/default/123.jpg?cb=2".
                        // The cb value changes each month, so the image URL changes with it.
                        map.put("image", "http://tiles.media-cdn.example/tiles/default/" + tile + ".jpg?cb=" + HistoryFragment.this.month);
                        // The oid comes from the nested _id.$oid value and is what the delete URL
                        // and the Player launch use.
                        map.put("oid", newChannel.getJSONObject("_id").getString("$oid"));

                        JSONArray added_channels = newChannel.getJSONArray("added_channels_names");

                        // With names A, B and C, z=0 appends "A, ", z=1 (length-2) appends "B and
                        // " and z=2 appends "C.", giving "A custom mix featuring A, B and C." Two
                        // names give "A and B.". A single name or none falls back to the channel's
                        // own description.
                        if(added_channels.length() > 1){
                            String description = "A custom mix featuring ";
                            for(int z=0;z<added_channels.length();z++ ){
                                String  channelName = added_channels.getString(z);
                                if(z == added_channels.length() - 1){
                                    description +=  channelName + ".";
                                } else if (z == added_channels.length() - 2) {
                                    description +=  channelName + " and ";
                                } else {
                                    description +=  channelName + ", ";
                                }
                            }
                            map.put("description", description);
                        } else {
                            map.put("description", newChannel.getString("description"));
                        }
                        // adding HashList to ArrayList
                        mylist.add(map);
                    }
                    stringResponse = "ok";
                }catch(JSONException jse){
                    Log.e("log_tag", "Error parsing data "+jse.toString());
                }

            }
            return stringResponse;
        }

        @Override
        public void onPostExecute(String result) {

            // doInBackground returns the string literal "ok" itself. Java interns equal literals,
            // so this reference comparison matches that object.
            if(result == "ok"){

                placeHistoryInList();
            } else {
                // getView is null once the view is destroyed, so the message is skipped in that
                // case.
                View view = getView();
                if(view != null) {
                    TextView emptyView = (TextView) view.findViewById(R.id.errorMessage);
                    emptyView.setText("No history found.");
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sends the form POST that deletes one channel by its oid, using the CSRF token and cookie
     * stored in preferences.
     */
    public class DeleteChannelPost extends AsyncTask<String, String, String> {
        // Taken when the task is made: the fragment may be detached before it runs.
        final Context appContext = thisActivity.getApplicationContext();

        @Override
        protected String doInBackground(String... coid) {

            String csrf = null;
            String csrf_cookie = null;
            DataOutputStream request = null;
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // The token defaults to "" so that the replace calls below have a string to work on.
            // The cookie defaults to null.
            csrf = sharedPrefs.getString("csrf", "");
            csrf_cookie = sharedPrefs.getString("csrf_cookie", null);

            // The form body is just "&u=" followed by the user id.
            String data = "&u=" + HistoryFragment.this.USERID;
            String url = "https://www.radio-app.example/c/m/json/channel/" + coid[0] + "/mdelete_channel/";
            URL endpoint = null;

            try {
                endpoint = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) endpoint.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            try {
                con.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }


            // Carriage returns and line feeds are stripped so the stored token fits in a single
            // header value.
            String cleanCsrf = csrf.replace("\n", "").replace("\r", "");

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Cookie", csrf_cookie);
            // The same token is sent under two header names.
            con.setRequestProperty("X-CSRFToken", cleanCsrf);
            con.setRequestProperty("HTTP_X_CSRFTOKEN", cleanCsrf);
            con.setRequestProperty("Referer", "https://www.radio-app.example");


            try {
                // Opening the output stream starts the request. The finally block flushes and
                // closes the body whether or not the write succeeded.
                request = new DataOutputStream(con.getOutputStream());
                try {
                    request.writeBytes(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (request != null) {
                    try {
                        request.flush();
                        request.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            InputStream responseStream = null;
            try {
                // HttpURLConnection throws here for error status codes, and the task then returns
                // "" after disconnecting.
                responseStream = con.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (responseStream == null) {
                con.disconnect();
                return "";
            }

            Reader responseStreamreader = new InputStreamReader(responseStream);
            BufferedReader rd = new BufferedReader(responseStreamreader);

            String line = "";
            StringBuilder stringBuilder = new StringBuilder();

            try {
                while ((line = rd.readLine()) != null) {
                    stringBuilder.append(line);
                }
                rd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String  responseString = stringBuilder.toString();

            // Frees the connection once the response body has been read.
            con.disconnect();

            return responseString;
        }

        /**
         * The response is ignored, because the row was already removed when the user confirmed.
         */
        @Override
        public void onPostExecute(String json) {

        }
    }
}
