/*
 * Stand-in for the ad service's banner sizes. SMART_BANNER is as wide as the screen and 50 dp
 * high.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	public int getHeightInPixels(Context context) {
		return Math.round(50 * context.getResources().getDisplayMetrics().density);
	}

	public int getWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
