package com.telrator.accuradio;

import android.util.Log;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Supplies React Native's networking client so that every request carries the user agent given to
 * setCustomUserAgent.
 */
public class CustomOkHttpClientFactory implements OkHttpClientFactory {
    private static final String TAG = "CustomOkHttpClientFactory";
    /**
     * Static and read on each request, so a change reaches clients that were built earlier.
     */
    private static volatile String customUserAgent = null;
    
    public static void setCustomUserAgent(String userAgent) {
        customUserAgent = userAgent;
        Log.d(TAG, "Custom User-Agent set: " + userAgent);
    }
    
    public static String getCustomUserAgent() {
        return customUserAgent;
    }
    
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Use the default OkHttpClient builder from the provider
        OkHttpClient.Builder builder = OkHttpClientProvider.createClientBuilder();
        
        // Add the interceptor to inject the User-Agent header
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // Read once, so a reset from another thread cannot slip in between check and use.
                String customUserAgent = CustomOkHttpClientFactory.customUserAgent;
                
                // A null or empty value leaves the request's own User-Agent untouched.
                if (customUserAgent != null && !customUserAgent.isEmpty()) {
                    // Replace the User-Agent header with our custom one
                    Request.Builder requestBuilder = originalRequest.newBuilder();
                    
                    // Remove existing User-Agent header if any
                    requestBuilder.removeHeader("User-Agent");
                    
                    // Add our custom User-Agent header
                    requestBuilder.addHeader("User-Agent", customUserAgent);
                    
                    // Without the preceding removeHeader, addHeader would send a second User-Agent
                    // value alongside the original.
                    Request newRequest = requestBuilder.build();
                    
                    Log.d(TAG, "Interceptor: Injecting User-Agent into request to " + originalRequest.url().host());
                    Log.d(TAG, "Interceptor: User-Agent = " + customUserAgent);
                    
                    return chain.proceed(newRequest);
                }
                
                return chain.proceed(originalRequest);
            }
        });
        
        return builder.build();
    }
}
