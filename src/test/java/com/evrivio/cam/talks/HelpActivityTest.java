/*
 * Builds the help screen under Robolectric, clicks its controls and checks the intents they start.
 * The store button and the main icon must open the same store search link as a new-task VIEW
 * intent, and each social button must start a VIEW intent whose host matches its entry.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the help screen's links. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void playButtonIconAndSocialButtonsOpenTheirPages() {
		HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
		Application app = RuntimeEnvironment.getApplication();

		activity.findViewById(R.id.btn_goplay).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("market://search?q=pub:Evrivio"), page.getData());
		assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		activity.findViewById(R.id.ivh1_MainIcon).performClick();
		// The icon is only checked to carry the same URI as the play button; its action and flags
		// are not asserted again.
		assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());

		int[] buttons = {R.id.btnFacebook, R.id.btnPinterest, R.id.btnGooglePlus, R.id.btnInstagram};
		// Paired with the buttons by index. Only the host is checked, so a changed path or scheme
		// would still pass.
		String[] hosts = {"profile", "www.pinterest.com", "plus.google.com", "instagram.com"};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			Intent social = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, social.getAction());
			assertEquals(hosts[i], social.getData().getHost());
		}
	}
}
