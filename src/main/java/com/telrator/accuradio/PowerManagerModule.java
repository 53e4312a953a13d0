/*
 * Lets React Native check and change whether this app is exempt from Android battery optimization.
 * Two methods query PowerManager for the app's own package. Two others launch system settings
 * screens from the application context, which is why each intent carries FLAG_ACTIVITY_NEW_TASK. A
 * true result from a launcher means only that an activity was started, not that the user granted
 * the exemption.
 */
package com.telrator.accuradio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Native module to check and manage Android battery optimization settings
 */
public class PowerManagerModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public PowerManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "PowerManagerModule";
    }

    /**
     * Check if the app is exempt from battery optimizations
     */
    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        try {
            PowerManager powerManager = (PowerManager) 
                reactContext.getSystemService(Context.POWER_SERVICE);
            
            String packageName = reactContext.getPackageName();
            // Checks this app's package only and resolves the current exemption state.
            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
            
            promise.resolve(isIgnoring);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to check battery optimization status: " + e.getMessage(), e);
        }
    }

    /**
     * Open battery optimization settings for this app
     */
    @ReactMethod
    public void openBatteryOptimizationSettings(Promise promise) {
        try {
            Intent intent = new Intent();
            String packageName = reactContext.getPackageName();
            
            // Try the most direct approach first
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package URI makes the system show the exemption dialog for this app
            // specifically.
            intent.setData(Uri.parse("package:" + packageName));
            // Starting an activity from a non-Activity context such as the application context
            // requires a new task. Without this flag, startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
            
        } catch (Exception e) {
            try {
                // Fallback to general battery optimization settings
                Intent intent = new Intent();
                // Fallback used when the direct request throws: it opens the general optimization
                // list with no package data. The promise still resolves true, so JS cannot tell
                // which screen opened.
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(intent);
                promise.resolve(true);
                
            } catch (Exception fallbackError) {
                promise.reject("ERROR", "Failed to open battery optimization settings: " + fallbackError.getMessage(), fallbackError);
            }
        }
    }

    /**
     * Request battery optimization exemption
     */
    @ReactMethod
    public void requestBatteryOptimizationExemption(Promise promise) {
        try {
            PowerManager powerManager = (PowerManager) 
                reactContext.getSystemService(Context.POWER_SERVICE);
            String packageName = reactContext.getPackageName();
            
            // Resolves true without showing any UI when the exemption is already in place.
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                // Already exempt
                promise.resolve(true);
                return;
            }
            
            // Try to request the exemption directly
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            
            // Resolving true means only that the dialog was launched. Unlike
            // openBatteryOptimizationSettings, there is no fallback screen, and a failed launch is
            // rejected.
            promise.resolve(true);
            
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to request battery optimization exemption: " + e.getMessage(), e);
        }
    }
}
