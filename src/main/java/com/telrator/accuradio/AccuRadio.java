package com.telrator.accuradio;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AccuRadio extends MultiDexApplication {
	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this application, with analytics opted out.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			analytics.setAppOptOut(true);

			mTracker = analytics.newTracker("");
		}
		return mTracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
