/*
 * Stand-in for Google Analytics (play-services-analytics), whose only served version cannot run
 * beside the app's newer Play services here: it hands out trackers that log their hits, unless the
 * app has opted out.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, this);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
