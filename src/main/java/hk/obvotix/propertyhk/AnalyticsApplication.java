/*
 * Application subclass whose only job is handing out the analytics tracker; because the getter is
 * synchronized, threads racing on the first call still share one tracker.
 */
package hk.obvotix.propertyhk;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	// The app's one tracker, made on first use from R.xml.global_tracker.
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
}
