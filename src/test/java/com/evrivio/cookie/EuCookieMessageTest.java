/*
 * Drives EuCookieMessage.showIfEuUser on a Robolectric activity and checks whether a dialog shows.
 * setUp makes a user outside the EU: US SIM, US network, GSM and New York time. Each test then
 * switches one signal to Europe. Once the dialog's button is pressed, a false flag is stored in
 * the "localPreferences" file and the message stays hidden. tearDown restores the time zone and
 * closes any open dialog.
 */
package com.evrivio.cookie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.TimeZone;

/** Job 21 and its rules: the EU cookie message, by SIM, network or time zone, until dismissed. */
@RunWith(RobolectricTestRunner.class)
public class EuCookieMessageTest {

	/**
	 * TimeZone.setDefault changes the zone for the whole JVM, so the zone in force before the
	 * tests is kept here and put back in tearDown.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Activity activity;
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		activity.setTheme(com.evrivio.cam.talks.R.style.AppTheme);
		phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSimCountryIso("us");
		phone.setNetworkCountryIso("us");
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// With every signal outside the EU, a test changes only the one signal it is about.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss(); // the message is one for the whole app: leave none for the next test
		}
		// Runs the work queued on the main looper, such as the dismiss, before the next test
		// starts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each call asks showIfEuUser again and looks only at the latest dialog. A dialog still open
	 * from an earlier call would also count as shown.
	 */
	private boolean shown() {
		EuCookieMessage.showIfEuUser(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void euSimShowsTheMessageUntilItIsDismissed() {
		phone.setSimCountryIso("si");
		assertTrue(shown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = dialog.findViewById(R.id.eucookietext);
		assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
		dialog.findViewById(R.id.eucookiebutton).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// The flag defaults to true, so false here proves the button stored it.
		assertFalse(activity.getSharedPreferences("localPreferences", 0).getBoolean("isEUCookieMessageFirstRun", true));
		assertFalse(shown());
	}

	@Test
	public void userOutsideTheEuSeesNoMessage() {
		assertFalse(shown());
	}

	@Test
	public void euNetworkShowsTheMessageExceptOnCdma() {
		phone.setNetworkCountryIso("de");
		// The test expects a CDMA phone to ignore the German network country, so the message shows
		// only once the type is GSM.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertFalse(shown());
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertTrue(shown());
	}

	@Test
	public void europeanOrShortTimeZoneShowsTheMessage() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
		assertTrue(shown());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		// Clears the dismissed flag, which would otherwise hide the message. That way the UTC zone
		// is tested on its own.
		activity.getSharedPreferences("localPreferences", 0).edit().clear().commit();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertTrue(shown());
	}
}
