/*
 * Checks the hits AnalyticsTracker logs under the "Analytics" tag: each test calls the tracker,
 * then reads the newest ShadowLog entry, so each assert sees the hit of the call just made.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The hits the app sends, as the analytics stand-in logs them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	/**
	 * The newest entry under the tag; it throws when nothing has been logged yet.
	 */
	private String lastHit() {
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
		return hits.get(hits.size() - 1).msg;
	}

	@Test
	public void buttonNameIsCutTo20Characters() {
		Application app = RuntimeEnvironment.getApplication();
		View button = new View(app);
		// The label is the screen name, an underscore and the view's resource entry name cut to 20
		// characters, so "btl2_bblfont_futurahandwritten" keeps "btl2_bblfont_futurah"; the comma
		// shows that the label ends there.
		button.setId(R.id.btl2_bblfont_futurahandwritten);
		AnalyticsTracker.trackButtonClick("Main", button, app);
		assertTrue(lastHit(), lastHit().contains("label=Main_btl2_bblfont_futurah,"));
		button.setId(R.id.btn_goplay);
		// A 10-character name such as "btn_goplay" is kept whole.
		AnalyticsTracker.trackButtonClick("Help", button, app);
		assertTrue(lastHit().contains("label=Help_btn_goplay,"));
	}

	@Test
	public void eventWithAndWithoutValue() {
		AnalyticsTracker.trackEvent("ui_action", "cloud", "move", 5L);
		assertTrue(lastHit().contains("action=cloud, label=move, value=5"));
		AnalyticsTracker.trackEvent("ui_action", "cloud", "move", null);
		assertFalse(lastHit().contains("value="));
	}

	@Test
	public void exceptionWithAnActivityAddsAnEvent() {
		// Counted first, so the check below covers only the hits of the two calls.
		int before = ShadowLog.getLogsForTag("Analytics").size();
		AnalyticsTracker.trackException("main", new IllegalStateException(), null, RuntimeEnvironment.getApplication());
		assertTrue(lastHit().contains("IllegalStateException"));
		AnalyticsTracker.trackException("main", new IllegalStateException(), "exceptPoint1", RuntimeEnvironment.getApplication());
		assertTrue(lastHit().contains("category=caught_exception, action=main, label=exceptPoint1"));
		// Between them the two calls log three hits, and after the labelled call the newest hit is
		// a caught_exception event that carries its third argument as the label.
		assertEquals(before + 3, ShadowLog.getLogsForTag("Analytics").size());
	}
}
