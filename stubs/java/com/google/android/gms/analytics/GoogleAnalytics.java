/*
 * Stand-in for the Google Analytics client class com.google.android.gms.analytics.GoogleAnalytics
 * (Google Play Services), which can't be had here. It has only the members the app calls; its
 * trackers record hits in memory and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
