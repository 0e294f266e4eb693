/*
 * Creates the app-wide analytics tracker once in onCreate and shares it through the static
 * getTracker, which returns null until then.
 */
package com.evrivio.cam.talks;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {      
	
	private static Tracker tracker;
	private static GoogleAnalytics analytics;

	public static Tracker getTracker() {
		return tracker;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		try {
			// Loads the AsyncTask class, running its static setup on this main thread; any failure
			// is ignored.
			Class.forName("android.os.AsyncTask");
		} catch(Throwable ignore) {
			// AsyncTask was not found
		}
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(getResources().getString(
				R.string.analytics));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(false);
		tracker.enableAutoActivityTracking(true);
	}
}
