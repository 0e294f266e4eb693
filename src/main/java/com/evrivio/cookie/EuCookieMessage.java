/*
 * Shows a one-time cookie notice dialog to users judged to be in a listed country. isEuUser
 * checks, in order, the SIM country, the network country and the default time zone, and returns
 * true at the first hit; any failure along the way also counts as a hit. A flag in
 * "localPreferences" records that the notice was dismissed, and the static dialog field keeps one
 * dialog per activity.
 */
package com.evrivio.cookie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

public class EuCookieMessage {

	private static Dialog dialog = null;

	private static boolean isEuUser(Activity activity) {
	
		// error stays true once any step fails, and is consulted only when no step found a listed
		// country.
		boolean error = false;
		try {
			TelephonyManager telMgr = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);

			String simCountry = telMgr.getSimCountryIso();

			if ( (simCountry != null ) && (simCountry.length() == 2) ) {
				if (EuCountry.containsCode(simCountry.toUpperCase())) {
					Log.v("EUCookieMessage", "is EU User (sim)");
					return true;
				}
			}

		}
		catch (Exception e) {
			error = true;
		}
		
		try {
		    TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		    // The network country is skipped for PHONE_TYPE_NONE and PHONE_TYPE_CDMA; those fall
		    // through to the time zone check.
		    if ( ((telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)  || 
		    		  (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) ) {
		    	
		    }
		    else {
			    String networkCountry = telMgr.getNetworkCountryIso();
			    if ( (networkCountry != null ) && (networkCountry.length() == 2) ) {
					if (EuCountry.containsCode(networkCountry.toUpperCase())) {
						Log.v("EUCookieMessage", "is EU User (network)");
						return true;
					}
			    }
		    }

		}
		catch (Exception e) {
			error = true;
		}
		
	
		try {
			String timeZone = TimeZone.getDefault().getID().toLowerCase();
			// A zone id under 10 characters counts as a failure, so "UTC" yields true at the end.
			// "Europe/Paris" matches "euro", while "America/New_York" falls through to false if
			// nothing failed.
			if (timeZone.length() >= 10) {
				if (timeZone.contains("euro")) {
					Log.v("EUCookieMessage", "is EU User (time)");
					return true;
				}
			}
			else {
				error = true;
			}
		}
		catch(Exception e) {
			error = true;
		}
		if (error) {
			Log.v("EUCookieMessage", "is EU User (err)");
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Checking the flag first means isEuUser only runs while the notice is undismissed.
	 * showMessage repeats the check, so calling it directly also shows the notice only once.
	 */
	public static void showIfEuUser(Activity activity) {
		
		SharedPreferences SP = activity.getSharedPreferences(
				"localPreferences", Activity.MODE_PRIVATE);

		boolean firstRun = SP.getBoolean("isEUCookieMessageFirstRun", true);
		if (firstRun && isEuUser(activity))
			showMessage(activity);
	}
	
	public static void showMessage(final Activity activity) {

		final SharedPreferences SP = activity.getSharedPreferences(
				"localPreferences", Activity.MODE_PRIVATE);

		boolean firstRun = SP.getBoolean("isEUCookieMessageFirstRun", true);

		if ((firstRun)) {

			// The static field blocks a second dialog for the same activity. The dismiss listener
			// clears it; a dialog left by another, destroyed activity is replaced.
			if ((dialog != null) && (dialog.getOwnerActivity() == activity)) {
				return;
			}

			LayoutInflater inflater = activity.getLayoutInflater();
			View dialoglayout = inflater.inflate(R.layout.eucookiemessage_dialog, null);


			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(dialoglayout);
			dialog.show();

			ImageView imageView = (ImageView) dialog.findViewById(R.id.eucookieinfoicon);
			PorterDuffColorFilter filter = new PorterDuffColorFilter(
					ContextCompat.getColor(activity, R.color.eu_cookie_text_color), PorterDuff.Mode.MULTIPLY);
			// Tints the info icon's drawable with the notice text colour by multiplying.
			imageView.getDrawable().setColorFilter(filter);


			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.style_background_control_panel_round);

			// Any dismissal, by the button or otherwise, commits the flag as false, so neither
			// entry point shows the notice again. It also clears the static field.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					SP.edit().putBoolean("isEUCookieMessageFirstRun", false).commit();
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});

			Button ok = (Button) dialoglayout.findViewById(R.id.eucookiebutton);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}   
			});

			TextView tv = (TextView)dialoglayout.findViewById(R.id.eucookietext);
			// LinkMovementMethod makes links in the notice text clickable.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	private enum EuCountry {
	    AT,
	    BE,
	    BG,
	    HR,
	    CY,
	    CZ,
	    DK,
	    EE,
	    FI,
	    FR,
	    DE,
	    GR,
	    HU,
	    IE,
	    IT,
	    LV,
	    LT,
	    LU,
	    MT,
	    NL,
	    PL,
	    PT,
	    RO,
	    SK,
	    SI,
	    ES,
	    SE,
	    GB,
	    GF,
	    PF,
	    TF,
	    EL,
	    UK,
	    ME,
	    IS,
	    AL,
	    RS,
	    TR,
	    MK;
		
		/**
		 * Matches the code against the constant names ignoring case, so "gb" and "GB" both match.
		 */
		public static boolean containsCode(String testCode) {
			
			boolean found = false;
		    EuCountry[] euCountries = EuCountry.values();
		    for (EuCountry euCountry : euCountries) {
		            if (euCountry.name().equalsIgnoreCase(testCode)) {
		                    found = true;
		                    break;
		                }
		    }
		    return found;
		}
	}
}
