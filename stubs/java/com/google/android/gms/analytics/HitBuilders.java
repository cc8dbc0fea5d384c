/*
 * Stand-in for the Google Analytics client class com.google.android.gms.analytics.HitBuilders
 * (Google Play Services), which can't be had here. It has only the members the app calls; the
 * hits it builds are only recorded in memory by Tracker and never sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}
}
