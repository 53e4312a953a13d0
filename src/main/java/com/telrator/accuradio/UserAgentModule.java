package com.telrator.accuradio;

import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * UserAgentModule
 * Native Android module for setting a custom default User-Agent for network requests
 */
public class UserAgentModule extends ReactContextBaseJavaModule {
    private static final String TAG = "UserAgentModule";

    // Store the custom User-Agent globally
    /**
     * customUserAgent is static, so it outlives this module instance for the life of the process.
     */
    private static String customUserAgent = null;

    public UserAgentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UserAgentModule";
    }

    /**
     * Set a custom default User-Agent for network requests
     * 
     * @param userAgent The User-Agent string to use for requests
     */
    @ReactMethod
    public void setDefaultUserAgent(String userAgent) {
        try {
            // Any string is accepted. Passing null clears customUserAgent, so getDefaultUserAgent
            // falls back to the WebView default. The full value is written to the log.
            Log.d(TAG, "========================================");
            Log.d(TAG, "Setting default User-Agent for all network requests");
            Log.d(TAG, "User-Agent: " + userAgent);
            
            // Store globally
            customUserAgent = userAgent;
            
            // Update the OkHttp client factory to use this User-Agent by default
            CustomOkHttpClientFactory.setCustomUserAgent(userAgent);
            
            Log.d(TAG, "========================================");
            Log.d(TAG, "✅ Default User-Agent configured successfully");
            Log.d(TAG, "All network requests will now use: " + userAgent);
            Log.d(TAG, "========================================");
            
        } catch (Exception e) {
            Log.e(TAG, "Error setting default User-Agent", e);
        }
    }

    /**
     * Get the currently configured User-Agent
     * @return The current User-Agent string
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDefaultUserAgent() {
        // Runs synchronously on the JS thread. The precedence is: the value set through
        // setDefaultUserAgent, then the system WebView user agent, then a fixed string.
        if (customUserAgent != null) {
            return customUserAgent;
        }
        
        try {
            // Return the system default WebView User-Agent
            ReactApplicationContext context = getReactApplicationContext();
            if (context != null) {
                return WebSettings.getDefaultUserAgent(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting default User-Agent", e);
        }
        
        // Reached only when the context is null or the WebView lookup throws.
        return "AccuRadio/1.0.0";
    }

    /**
     * Build a standard User-Agent string for Android apps
     * @param appVersion The application version
     * @return Formatted User-Agent string
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String buildUserAgent(String appVersion) {
        try {
            // Only the Android release, manufacturer, model and appVersion vary; the WebKit and
            // Chrome versions are fixed text. Example: Android "14", manufacturer "Acme", model
            // "X1" and appVersion "5.2" give "Mozilla/5.0 (Linux; Android 14; Acme X1)
            // AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36
            // AccuRadio/5.2". A null appVersion is formatted as "null".
            String androidVersion = Build.VERSION.RELEASE;
            String deviceModel = Build.MODEL;
            String deviceManufacturer = Build.MANUFACTURER;
            
            // Build a standard Android WebView User-Agent format
            // Format: Mozilla/5.0 (Linux; Android {version}; {manufacturer} {model}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36 AccuRadio/{appVersion}
            String userAgent = String.format(
                "Mozilla/5.0 (Linux; Android %s; %s %s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36 %s/%s",
                androidVersion,
                deviceManufacturer,
                deviceModel,
                "AccuRadio",
                appVersion
            );
            
            Log.d(TAG, "Built User-Agent: " + userAgent);
            return userAgent;
            
        } catch (Exception e) {
            Log.e(TAG, "Error building User-Agent", e);
            // This shorter form omits the device details and keeps only the product token with
            // appVersion.
            return "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 AccuRadio/" + appVersion;
        }
    }
}
