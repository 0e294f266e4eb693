/*
 * Stand-in for the analytics service's Tracker. send writes the hit's fields to the log instead
 * of sending them anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;
	boolean exceptionReporting;
	boolean advertisingIdCollection;
	boolean autoActivityTracking;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Turns exception reporting on or off. */
	public void a(boolean enabled) {
		exceptionReporting = enabled;
	}

	/** Turns automatic activity tracking on or off. */
	public void b(boolean enabled) {
		autoActivityTracking = enabled;
	}

	/** Turns advertising id collection on or off. */
	public void c(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", trackingId + " " + hit);
	}
}
