/*
 * Stand-in for the ad service's banner sizes. g is the banner as wide as the screen and 50 dp
 * high.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	public static final AdSize g = new AdSize();

	/** Height in pixels. */
	public int a(Context context) {
		return Math.round(50 * context.getResources().getDisplayMetrics().density);
	}

	/** Width in pixels: the screen's width. */
	public int b(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
