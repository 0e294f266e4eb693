/*
 * Stand-in for the analytics service's Tracker. send writes the hit's fields to the log instead
 * of sending them anywhere; the settings a, b and c have nothing to change here.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Turns exception reporting on or off. */
	public void a(boolean enabled) {
	}

	/** Turns automatic activity tracking on or off. */
	public void b(boolean enabled) {
	}

	/** Turns advertising id collection on or off. */
	public void c(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", trackingId + " " + hit);
	}
}
