/*
 * Fetches a CSRF token and its cookie and stores them in default shared preferences, where
 * DeleteChannelPost reads them. It sends one GET and, on a 200 reply, saves the csrftoken cookie
 * as "csrftoken=<value>; domain=<domain>" under csrf_cookie and the whole body under csrf, then
 * commits both together. Any failure returns null before the commit, so earlier stored values
 * stay; on success the body is returned.
 */
package com.telrator.accuradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import com.telrator.accuradio.utils.HostSetting;

public class FetchCSRF extends AsyncTask<String, String, String> {

    /**
     * Used only to open the default preferences.
     */
    private Context mContext = null;

    public FetchCSRF(Context mContext) {
        this.mContext = mContext;
    }

    protected String doInBackground(String... uri) {
        SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        InputStream is = null;

        try {
            HttpClient httpclient = new DefaultHttpClient();

            // Prepare a request object
            HttpGet httpget = new HttpGet(HostSetting.INSTANCE.resolve("http://www.accuradio.com/listener/dj-csrf/"));

            // Execute the request
            HttpResponse responseGet = null;
            responseGet = httpclient.execute(httpget);
            // an error reply's body is no token: nothing is committed, so the stored token stays
            if (responseGet.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }

            // Get hold of the response entity
            HttpEntity resEntityGet = null;
            resEntityGet = responseGet.getEntity();

            is = resEntityGet.getContent();

            // The store belongs to the client made above, so it holds only cookies set during this
            // request; the cast works because DefaultHttpClient extends AbstractHttpClient.
            List<Cookie> cookies = ((AbstractHttpClient) httpclient).getCookieStore().getCookies();

                if (cookies != null)
                {
                    Iterator iterator = cookies.iterator();
                    while (iterator.hasNext())
                    {
                        Cookie cookie = (Cookie) iterator.next();
                        String cookieString = cookie.getName() + "=" + cookie.getValue() + "; "
                                + "domain=" + cookie.getDomain();

                        if(cookie.getName().equals("csrftoken")) {
                            settingsEditor.putString("csrf_cookie", cookieString);
                        }

                        // cookie values are not logged
                        Log.d("CSRF COOKIES", cookie.getName() + "; domain=" + cookie.getDomain());
                        Log.d("CSRF COOKIE OVERALL", cookie.getName());
                    }
                }
        } catch(Exception e){
            Log.e("FetchCSRF", "error in http connection "+e.toString());
            // nothing is committed, so the stored token and cookie stay
            return null;
        }

        //convert response to string
        String result = "";
        try{
            // Each line gets a trailing newline, so a non-empty stored token ends with one;
            // DeleteChannelPost strips line breaks before use.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result=sb.toString();
        }catch(Exception e){
            Log.e("log_tag", "Error converting result "+e.toString());
            return null;
        }

        settingsEditor.putString("csrf", result);

        // commit writes synchronously, which runs on this background thread, and saves the cookie
        // and the token in one step.
        settingsEditor.commit();

        return result;
    }

    public void onPostExecute(String result) {

    }
}
