/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): logs each hit it is sent while the
 * app has not opted out.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(String trackingId, GoogleAnalytics analytics) {
        this.trackingId = trackingId;
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.appOptOut) Log.d("Analytics", trackingId + " " + screenName + " " + hit);
    }
}
