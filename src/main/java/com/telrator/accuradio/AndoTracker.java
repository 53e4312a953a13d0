/*
 * Runs listener tracking on a background thread, using static state shared with AccuRadioService.
 * It first makes sure a listener id is stored in default SharedPreferences under "andoUser". If
 * none is stored, it fetches one with a GET and reads the listenerId attribute of the first
 * listener element in the XML reply. If no session id was known when the task was built, it POSTs
 * a session-start document and stores the returned sessionId in AccuRadioService.ANDO_SESSION.
 * Otherwise it POSTs a burst holding every queued timestamp from AccuRadioService.PINGS plus the
 * current time, then clears the queue. So one run either starts a session or sends pings, never
 * both.
 */
package com.telrator.accuradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AndoTracker extends AsyncTask<String, String, String> {

    private Context mContext;
    /**
     * This is copied when the task object is built, not when doInBackground runs, so it decides
     * the session-or-burst branch from the state at construction time.
     */
    private String AndoSession = AccuRadioService.ANDO_SESSION;

    public AndoTracker(Context context){
        this.mContext = context;
    }

    //get your user data
    private String getAndoInfo(Context context, String info){
        // Returns "" when the key is absent. The new-user check below compares against that
        // default.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(info, "");
    }
    //write user data
    private void setAndoInfo(Context context, String key, String id){
        // A null key is skipped entirely, so nothing is written.
        if(key != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, id);
            // commit writes synchronously, which is acceptable here because callers run inside
            // doInBackground.
            editor.commit();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        //get our previous Ando Media listener ID (if present)
        String usr_id = getAndoInfo(this.mContext, "andoUser");
        
        //if it's a new user
        if (usr_id.equals("")) {

            // fetch user id
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet("http://lt160.tritondigital.com/lt_mobile/1.0/create_listenerid/23700");

            // If execute throws, response stays null. The getEntity call below then raises
            // NullPointerException, which is caught, and content stays null.
            HttpResponse response = null;
            try {
                response = httpclient.execute(httpget);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            InputStream content = null;
            try {
                content = response.getEntity().getContent();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Each later stage is guarded by the previous one's result. A failed request leaves
            // out empty, parsing "" then throws and is caught, no id is stored, and the next run
            // tries again.
            StringBuilder out = new StringBuilder();
            Reader reader = null;
            char[] buffer = new char[1024];
            int length;

            if(content != null) {
                try {
                    reader = new InputStreamReader(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    // Reads in 1024-char chunks and stops at end of stream, where read returns -1.
                    while ((length = reader.read(buffer, 0, buffer.length)) > 0) {
                        out.append(buffer, 0, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so external entities are never resolved
            try {
                // If the parser does not support this feature, the exception is ignored and
                // parsing goes ahead with the factory defaults.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder;
            Document doc = null;
            try {
                builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(new StringReader(out.toString())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (doc != null) {

                NodeList nl = doc.getDocumentElement().getElementsByTagName("listener");
                // item(0) is null when the reply has no listener element, and the null check below
                // covers that case.
                Element ele = (Element) nl.item(0);
                if (ele != null) {
                    // getAttribute returns "" when the attribute is missing. An empty id stored
                    // here still reads back as "", so the next run will request a new id.
                    String ListenerID = ele.getAttribute("listenerId");

                    setAndoInfo(this.mContext, "andoUser", ListenerID);
                    usr_id = ListenerID;
                }
            }
        }

        // True only if no session id existed when this task was constructed, for example on the
        // first run after AccuRadioService.ANDO_SESSION is cleared.
        if(this.AndoSession == null){
            //start our session
            long timestamp = System.currentTimeMillis();
            // The same timestamp goes into both the URL path and the startTime attribute, so the
            // two always match.
            String url = "http://lt160.tritondigital.com/lt_mobile/1.0/start/" + timestamp;
            // The listener id is placed directly into a single-quoted attribute. If the fetch
            // above failed, it is the empty string.
            String query = "<?xml version='1.0' encoding='UTF-8'?><lt-mobile xmlns='http://schemas.tritondigital.com/lt-mobile-1.0' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><session-start listenerId='"+usr_id+"' startTime='"+timestamp+"' stationId='23700'></session-start></lt-mobile>";
            String response = null;
            try {
                URL mURL = new URL(url);
                URLConnection urlConnection = mURL.openConnection();
                urlConnection.setDoInput(true);
                // On an HTTP connection, enabling output turns the request into a POST carrying
                // the body written below.
                urlConnection.setDoOutput(true);
                // for timeout
                int timeoutConstant = 20000;
                // 20000 ms means each of the connect and read phases may take up to 20 seconds
                // before throwing, which lands in the catch below.
                urlConnection.setConnectTimeout(timeoutConstant);
                urlConnection.setReadTimeout(timeoutConstant);
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                urlConnection.setRequestProperty("Content-Type", "text/xml");

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(query);
                out.flush();

                // The body must be fully written and closed before getInputStream, which sends the
                // request and waits for the reply.
                out.close();

                InputStreamReader instr = new InputStreamReader(
                        urlConnection.getInputStream());
                StringBuilder str = new StringBuilder();

                char[] buffer = new char[2048];
                int len;

                while (-1 != (len = instr.read(buffer))) {
                    str.append(buffer, 0, len);
                }

                response = str.toString();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so external entities are never resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder;
            Document doc = null;
            try {
                builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(new StringReader(response)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (doc != null) {

                NodeList nl = doc.getDocumentElement().getElementsByTagName("session-response");
                Element ele = (Element) nl.item(0);
                //parse the session id from response.
                if (ele != null) {
                    // Writing the static field lets tasks constructed after this point take the
                    // burst branch.
                    AccuRadioService.ANDO_SESSION = ele.getAttribute("sessionId");
                }
            }
        } else {

            //Send tracks pings
            long c_time = System.currentTimeMillis();
            String url = "http://lt160.tritondigital.com/lt_mobile/1.0/burst/" + c_time;
            // The burst element is left open here. Ping elements are appended to it, and it is
            // closed after the final ping.
            String query = "<?xml version='1.0' encoding='UTF-8'?><lt-mobile xmlns='http://schemas.tritondigital.com/lt-mobile-1.0' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><burst listenerId='"+usr_id+"' sessionId='"+this.AndoSession+"' >";

            if(!AccuRadioService.PINGS.isEmpty()) {
                // Each queued entry's toString becomes a timestamp attribute. For example, two
                // queued values plus the final ping give three ping elements.
                for(int a=0; a<AccuRadioService.PINGS.size(); a++){
                    String ping = "<ping timestamp='"+AccuRadioService.PINGS.get(a).toString()+"' />";
                    query += ping;
                }
                
                // The queue is emptied before the POST is sent, so these entries are included at
                // most once even if the request below fails.
                AccuRadioService.PINGS.clear();
            }

            //add track start ping as well
            String final_ping = "<ping timestamp='"+c_time+"' />";
            // This final ping always uses c_time, the same value as in the burst URL, so every
            // burst carries at least one ping.
            query += final_ping;

            query += "</burst></lt-mobile>";
            String xml = null;
            try {
                URL mURL = new URL(url);
                URLConnection urlConnection = mURL.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // for timeout
                int timeoutConstant = 20000;
                urlConnection.setConnectTimeout(timeoutConstant);
                urlConnection.setReadTimeout(timeoutConstant);
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                urlConnection.setRequestProperty("Content-Type", "text/xml");

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(query);
                out.flush();

                out.close();

                InputStreamReader instr = new InputStreamReader(
                        urlConnection.getInputStream());
                StringBuilder str = new StringBuilder();
                char[] buffer = new char[2048];
                int len;

                while (-1 != (len = instr.read(buffer))) {
                    str.append(buffer, 0, len);
                }
                xml = str.toString();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }

        // Always returns null. The burst reply read into xml is not passed on, and onPostExecute
        // has nothing to do.
        return null;
    }

    @Override
    protected void onPostExecute(String xml) {
    }
}
