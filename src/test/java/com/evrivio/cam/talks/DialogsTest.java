/*
 * Drives MainActivity through its start-up and exit dialogs, the back key and its saved settings.
 * Each run ends with controller.pause().stop().destroy(), and a new one then starts, so what a run
 * saved to prefs() is what the next run reads. The preferences a test writes before start() pick
 * the case: quick help shown, the fourth start, or an EU SIM. Dialogs are found through
 * ShadowDialog.getLatestDialog(), so a start that shows none leaves the earlier, dismissed dialog
 * as the latest.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 16, 17, 19, 20 and 21: the quick help, the rating, the back key, the kept settings and the EU cookie message. */
public class DialogsTest extends DeviceTestBase {

	private Dialog startWithQuickHelp() {
		// A value of 1 makes the start show the quick help.
		prefs().edit().putInt("set_qhelp_show", 1).commit();
		start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void quickHelpOpensTheHelpClosesOrNeverShowsAgain() {
		Dialog dialog = startWithQuickHelp();
		dialog.findViewById(R.id.qhButtonMoreHelp).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();

		dialog = startWithQuickHelp();
		dialog.findViewById(R.id.qhButtonClose).performClick();
		assertFalse(dialog.isShowing());
		controller.pause().stop().destroy();
		// Close hides the dialog for this run only: the setting stays 1.
		assertEquals(1, prefs().getInt("set_qhelp_show", -1));

		dialog = startWithQuickHelp();
		dialog.findViewById(R.id.qhButtonNoShowAgain).performClick();
		assertFalse(dialog.isShowing());
		controller.pause().stop().destroy();
		// No show again saves 0, so the next start shows no new dialog, and the latest one is
		// still the dialog closed above.
		assertEquals(0, prefs().getInt("set_qhelp_show", -1));
		start();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private Dialog backOnFourthExit() {
		// At 4, the back key shows the rating dialog instead of leaving.
		prefs().edit().putInt("set_app_startednum", 4).commit();
		start();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void rateDialogOnTheFourthExit() {
		prefs().edit().putInt("set_app_startednum", 3).commit();
		start();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// The run is counted, so 3 becomes 4, and no rating dialog is shown.
		assertEquals(4, prefs().getInt("set_app_startednum", 0));

		Dialog dialog = backOnFourthExit();
		dialog.findViewById(R.id.raButtonNoRate).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// No rate leaves the app and starts the count again from 1, while the rating is still
		// asked for later.
		assertEquals(1, prefs().getInt("set_app_startednum", 0));
		assertTrue(prefs().getBoolean("set_app_showeval", false));

		dialog = backOnFourthExit();
		dialog.findViewById(R.id.raButtonYesRate).performClick();
		// Yes rate opens the store page for the app's package through a market URI, and it turns
		// the rating off.
		assertEquals(Uri.parse("market://details?id=com.evrivio.cam.talks"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(prefs().getBoolean("set_app_showeval", true));

		// Turned back on so that the last case reaches the dialog.
		prefs().edit().putBoolean("set_app_showeval", true).commit();
		dialog = backOnFourthExit();
		dialog.findViewById(R.id.raButtonNeverRate).performClick();
		controller.pause().stop().destroy();
		assertFalse(prefs().getBoolean("set_app_showeval", true));
		assertEquals(1, prefs().getInt("set_app_startednum", 0));
		// With the rating off and the count at 1, back leaves at once.
		start();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesAPanelThenDiscardsAPhotoThenLeaves() {
		start();
		click(R.id.btl1_camera_flash);
		// The first back only closes the open flash panel.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.lll3_flash).getVisibility());
		assertFalse(activity.findViewById(R.id.btl1_camera_flash).isSelected());
		assertFalse(activity.isFinishing());

		takePhoto();
		assertEquals(1, photos().size());
		// With a photo taken, back hides the share panel and deletes the saved photo file.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.lll1_share).getVisibility());
		assertEquals(0, photos().size());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsAreSavedOnStopAndLoadedOnTheNextStart() {
		start();
		click(R.id.btl1_camera_flash);
		click(R.id.btl3_flash_on);
		click(R.id.btl1_camera_resolution);
		click(R.id.btl3_resolution_640);
		click(R.id.btl1_talksetup);
		click(R.id.btl2_talk_love);
		click(R.id.btl2_bblformat_normal_blue);
		click(R.id.btl2_bbltype_fat);
		click(R.id.btl2_bblfont_kaushan);
		click(R.id.btl2_bblfont_size_small);
		click(R.id.btl1_talkandoriginal);
		// The settings are already saved once the activity is paused and stopped, before destroy.
		controller.pause().stop();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, prefs().getString("set_camera_flash", null));
		assertEquals(640, prefs().getInt("set_camera_resolution", 0));
		assertEquals(R.drawable.ic_talk_love, prefs().getInt("set_talk_mode", 0));
		assertEquals(Color.BLUE, prefs().getInt("set_bbl_color_back", 0));
		assertEquals(Color.WHITE, prefs().getInt("set_bbl_color_fore", 0));
		assertEquals(2, prefs().getInt("set_bbl_type", 0));
		assertEquals(6, prefs().getInt("set_bbl_typeface", 0));
		assertEquals(18, prefs().getInt("set_bbl_fontsize", 0));
		assertTrue(prefs().getBoolean("set_talk_and_original", false));
		controller.destroy();
		// The next run reads the settings back from storage: equal strings, not the same objects.
		String flash = new String(prefs().getString("set_camera_flash", null));
		// Removed first, since putting a value equal to the stored one can leave the stored object
		// in place.
		prefs().edit().remove("set_camera_flash").commit();
		prefs().edit().putString("set_camera_flash", flash).commit();

		start();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, JpegCamera.current.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on, icon(R.id.btl1_camera_flash));
		assertEquals(640, JpegCamera.current.getParameters().getPictureSize().width);
		assertEquals(R.drawable.ic_resolution_640x480, icon(R.id.btl1_camera_resolution));
		assertEquals(R.drawable.ic_talk_and_original_photo, icon(R.id.btl1_talkandoriginal));
		// A face makes the frame draw a bubble, whose fill, stroke and text size come from the
		// loaded blue format, fat type and small font size.
		FaceFinder.face = new float[] {65, 87, 20};
		frame();
		TalkBubble bubble = overlay().cloudBubbleView;
		assertEquals(Color.BLUE, bubble.getFillColor());
		assertEquals(8f, bubble.getStrokeWidth(), 0);
		assertEquals(18f, bubble.getTextSize(), 0);
	}

	@Test
	public void euUserGetsTheCookieMessageOnceUntilDismissed() {
		app.getSharedPreferences("localPreferences", 0).edit().putBoolean("isEUCookieMessageFirstRun", true).commit();
		// The stored first-run flag and a French SIM make this a user who is shown the message.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
		start();
		Dialog left = ShadowDialog.getLatestDialog();
		// The screen goes (a rotation) while the message shows: the new screen shows it again.
		controller.pause().stop().destroy();
		start();
		Dialog message = ShadowDialog.getLatestDialog();
		assertNotSame(left, message);
		assertTrue(message.isShowing());
		assertNotNull(message.findViewById(R.id.eucookietext));
		message.findViewById(R.id.eucookiebutton).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(message.isShowing());
		controller.pause().stop().destroy();
		start();
		// Once dismissed, the message is not shown on the next start, so the latest dialog is
		// still this one.
		assertSame(message, ShadowDialog.getLatestDialog());
	}
}
