/*
 * Checks the talk bubble beside a detected face: a new talk of the same category, each category's
 * talks against the tables, and the custom-text editor. Each test calls start(), puts a face into
 * the static FaceFinder.face, then clicks buttons and reads the bubble through shownTalk().
 * Allowed lines come from talks(...), which gets column names and values joined by # in the same
 * order. Because FaceFinder.face is static, a value set in one test stays for later tests.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;

/** Jobs 3, 4 and 5: a new talk, the talk categories and the custom text. */
public class TalkTest extends DeviceTestBase {

	/** The text in the bubble beside the face. */
	private String shownTalk() {
		// The frame runs before the text is read, so a click or an edit is only checked once the
		// overlay has drawn it.
		frame();
		return overlay().cloudBubbleView.getText();
	}

	/**
	 * The category panel must open with the setup button selected, and picking a category must
	 * close it; this holds for every category a test picks.
	 */
	private void pickCategory(int button) {
		click(R.id.btl1_talksetup);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll2_talksetup).getVisibility());
		assertTrue(activity.findViewById(R.id.btl1_talksetup).isSelected());
		click(button);
		assertEquals(View.GONE, activity.findViewById(R.id.lll2_talksetup).getVisibility());
	}

	@Test
	public void newTalkIsAnotherOfTheCategory() {
		start();
		FaceFinder.face = new float[] {65, 87, 20};
		String first = shownTalk();
		click(R.id.btl1_talk);
		String second = shownTalk();
		// This only passes if category 1 holds more than one talk in the table.
		assertNotEquals(first, second);
		assertTrue(talks("talkabout", "1", NORMAL).contains(second));
	}

	@Test
	public void categoriesTakeTheirTalksFromTheTables() {
		start();
		FaceFinder.face = new float[] {65, 87, 20};
		pickCategory(R.id.btl2_talk_love);
		assertEquals(R.drawable.ic_talk_love, icon(R.id.btl1_talk));
		assertEquals(app.getString(R.string.help_talktype_love), ShadowToast.getTextOfLatestToast());
		assertTrue(talks("talkabout", "2", NORMAL).contains(shownTalk()));
		click(R.id.btl1_talk);
		assertTrue(talks("talkabout", "2", NORMAL).contains(shownTalk()));

		pickCategory(R.id.btl2_talk_birthday);
		assertTrue(talks("talkabout", "4", NORMAL).contains(shownTalk()));

		pickCategory(R.id.btl2_talk_clock);
		assertEquals(R.drawable.ic_talk_clock, icon(R.id.btl1_talk));
		// At 09:40 this gives "0900". The clock table must hold exactly one line for that hour
		// with talkabout 2.
		String hour = String.format(Locale.US, "%02d00", new GregorianCalendar().get(Calendar.HOUR_OF_DAY));
		Set<String> clock = talks("time#talkabout", hour + "#2", TIMED);
		assertEquals(1, clock.size());
		assertTrue(clock.contains(shownTalk()));

		pickCategory(R.id.btl2_talk_calendar);
		Calendar today = new GregorianCalendar();
		// On 5 March this gives "0305". On a day with no line of its own, the test accepts the
		// lines keyed "0000" instead.
		String date = String.format(Locale.US, "%02d%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
		Set<String> calendar = talks("time#talkabout", date + "#1", TIMED);
		if (calendar.isEmpty()) {
			calendar = talks("time#talkabout", "0000#1", TIMED);
		}
		assertTrue(calendar.contains(shownTalk()));

		pickCategory(R.id.btl2_talk_normal);
		assertEquals(R.drawable.ic_talk_smile, icon(R.id.btl1_talk));
		assertTrue(talks("talkabout", "1", NORMAL).contains(shownTalk()));
	}

	@Test
	public void customTextIsEditedAcceptedAndCancelled() {
		start();
		FaceFinder.face = new float[] {65, 87, 20};
		String loaded = shownTalk();
		pickCategory(R.id.btl2_talk_custom);
		EditText editor = activity.findViewById(R.id.etl2_edittalk);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll2_edittalk).getVisibility());
		assertEquals(loaded, editor.getText().toString());
		assertTrue(((RadioButton) activity.findViewById(R.id.rtl2_edittalk_talkbbl)).isChecked()
				|| ((RadioButton) activity.findViewById(R.id.rtl2_edittalk_thinkbbl)).isChecked()
				|| ((RadioButton) activity.findViewById(R.id.rtl2_edittalk_screambbl)).isChecked());

		// The bubble follows the editor as it is typed, in the chosen kind of bubble.
		editor.setText("Hi from the test");
		((RadioButton) activity.findViewById(R.id.rtl2_edittalk_thinkbbl)).setChecked(true);
		assertEquals("Hi from the test", shownTalk());
		// The test expects the think radio button to give bubble type 2.
		assertEquals(2, overlay().cloudBubbleView.getType());
		click(R.id.btl2_edittalk_accept);
		assertEquals(View.GONE, activity.findViewById(R.id.lll2_edittalk).getVisibility());
		assertEquals("Hi from the test", shownTalk());

		// The talk button opens the editor again; an empty text puts the previous talk back.
		click(R.id.btl1_talk);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll2_edittalk).getVisibility());
		editor.setText("");
		click(R.id.btl2_edittalk_accept);
		// Accepting an empty text does not keep it empty: the editor is filled again with the last
		// accepted text.
		assertEquals("Hi from the test", editor.getText().toString());

		click(R.id.btl1_talk);
		editor.setText("Not kept");
		// Cancel throws away "Not kept", and the bubble keeps the accepted text.
		click(R.id.btl2_edittalk_cancel);
		assertEquals(View.GONE, activity.findViewById(R.id.lll2_edittalk).getVisibility());
		assertEquals("Hi from the test", shownTalk());
	}
}
