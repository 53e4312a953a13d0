/*
 * Turns the action bar's Up affordance on or off only on Honeycomb and later, where
 * Activity.getActionBar exists, and does nothing on older versions. The nested class holds the
 * newer call, and the SuppressLint annotation quiets the lint API-level warning for that call.
 */
package com.telrator.accuradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

public class ActionBarCompat {

    public static void setDisplayHomeAsUpEnabled(Activity activity,
                                                 boolean showHomeAsUp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBarCompatImpl.setDisplayHomeAsUpEnabled(activity,
                    showHomeAsUp);
        }
    }

    @SuppressLint("NewApi")
    static class ActionBarCompatImpl {
        static void setDisplayHomeAsUpEnabled(Activity activity, boolean showHomeAsUp) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
