/*
 * Sends every message to Android's log under the single tag "AditudeSDK" and puts the caller's tag
 * in brackets before the text. Only d checks VERBOSE_LOGGING. Because that constant is true, debug
 * lines are always written.
 */
package com.telrator.accuradio;

import android.util.Log;

public class AditudeLogger {
    private static final String TAG = "AditudeSDK";
    private static final boolean VERBOSE_LOGGING = true;

    public static void d(String tag, String message) {
        if (VERBOSE_LOGGING) {
            Log.d(TAG, String.format("[%s] %s", tag, message));
        }
    }

    public static void i(String tag, String message) {
        Log.i(TAG, String.format("[%s] %s", tag, message));
    }

    public static void w(String tag, String message) {
        Log.w(TAG, String.format("[%s] %s", tag, message));
    }

    public static void e(String tag, String message) {
        Log.e(TAG, String.format("[%s] %s", tag, message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(TAG, String.format("[%s] %s", tag, message), throwable);
    }

    public static void adEvent(String tag, String slot, String event, String details) {
        // For example, event "loaded", slot "s1" and details "ok" give "[tag] Ad event: loaded |
        // Slot: s1 | ok" at info level.
        String message = String.format("Ad event: %s | Slot: %s | %s", event, slot, details);
        i(tag, message);
    }
}
