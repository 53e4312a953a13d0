/*
 * Performs one GET for JavaScript on a new background thread and resolves the promise with the
 * body as a single string. The address passes through HostSetting.INSTANCE.resolve before
 * connecting. The User-Agent stored by CustomOkHttpClientFactory is applied before the caller's
 * headers, so those headers can override it. Only status 200 resolves; any other status or any
 * exception rejects, and the connection is disconnected in the finally block either way.
 */
package com.telrator.accuradio;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.telrator.accuradio.utils.HostSetting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestModule extends ReactContextBaseJavaModule {
    private static final String TAG = "HttpRequestModule";

    public HttpRequestModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "HttpRequestModule";
    }

    @ReactMethod
    public void makeRequest(String url, ReadableMap headers, Promise promise) {
        // Each call starts its own thread so the blocking network I/O stays off the calling
        // thread. Nothing limits how many run at once.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "========================================");
                Log.d(TAG, "Making request to: " + url);
                
                URL urlObj = new URL(HostSetting.INSTANCE.resolve(url));
                connection = (HttpURLConnection) urlObj.openConnection();
                
                connection.setRequestMethod("GET");
                
                // Get the User-Agent from CustomOkHttpClientFactory and set it explicitly
                String customUserAgent = CustomOkHttpClientFactory.getCustomUserAgent();
                // setRequestProperty replaces earlier values, so a User-Agent entry in headers
                // wins. If the factory holds A and headers holds User-Agent B, then B is sent.
                if (customUserAgent != null && !customUserAgent.isEmpty()) {
                    Log.d(TAG, "Setting User-Agent from CustomOkHttpClientFactory: " + customUserAgent);
                    connection.setRequestProperty("User-Agent", customUserAgent);
                }
                
                // Set other headers from the map
                if (headers != null) {
                    Log.d(TAG, "Setting request headers:");
                    ReadableMapKeySetIterator iterator = headers.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key = iterator.nextKey();
                        // Every value is read with getString, so the map is expected to hold only
                        // string values.
                        String value = headers.getString(key);
                        Log.d(TAG, "  Setting: \"" + key + "\" = \"" + value + "\"");
                        connection.setRequestProperty(key, value);
                    }
                }

                // Debug: Log all headers that will be sent
                Log.d(TAG, "Headers that will be sent (from connection.getRequestProperties()):");
                connection.getRequestProperties().forEach((key, values) -> {
                    Log.d(TAG, "  \"" + key + "\": " + String.join(", ", values));
                });
                Log.d(TAG, "========================================");

                // This sends the request and blocks until the status line arrives. A connection
                // failure throws here and ends in the catch as REQUEST_ERROR.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);
                
                // Only exactly 200 resolves. A 204, for instance, rejects with HTTP_ERROR and the
                // message "HTTP 204", and the body is never read.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    
                    // readLine strips line terminators and nothing re-adds them, so a multi-line
                    // body arrives as its lines joined with no separator.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    
                    Log.d(TAG, "Response: " + response.toString());
                    promise.resolve(response.toString());
                } else {
                    promise.reject("HTTP_ERROR", "HTTP " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error making request", e);
                // The rejection carries only the exception message, not the exception object.
                promise.reject("REQUEST_ERROR", e.getMessage());
            } finally {
                // Also on a failed read, so the stream and socket are released either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
