/*
 * Stand-in for the ad service's request; no ad is asked for, so it holds nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	/** The emulator's test device id. */
	public static final String a = "emulator";
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		/** Adds a test device. */
		public Builder b(String deviceId) {
			return this;
		}

		/** Builds the request. */
		public AdRequest a() {
			return new AdRequest();
		}
	}
}
