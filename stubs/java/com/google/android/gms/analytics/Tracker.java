/*
 * Stand-in for the Google Analytics client class com.google.android.gms.analytics.Tracker
 * (Google Play Services), which can't be had here. It has only the members the app calls; it
 * records each hit in memory and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null)
			hit.put("&cd", screenName);
		hits.add(hit);
	}
}
