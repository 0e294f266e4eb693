package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

/** The rules the talk tables are read by, on the app's own tables. */
@RunWith(RobolectricTestRunner.class)
public class DelimitedStringsTest {

	private final DelimitedStrings timed = new DelimitedStrings(RuntimeEnvironment.getApplication(), "#", "time#talkabout#cloudtype#clouddialog");

	@Test
	public void getPartTakesTheFirstMiddleAndLastPart() {
		assertEquals(4, timed.countParts());
		assertEquals("1400", timed.getPart(0, "1400#2#S#0102"));
		assertEquals("S", timed.getPart(2, " 1400 # 2 # S # 0102 "));
		assertEquals("0102", timed.getPart(3, "1400#2#S#0102"));
		assertEquals(3, timed.indexOf("clouddialog"));
		assertEquals(-1, timed.indexOf("nothing"));
	}

	@Test
	public void matchAllNarrowsByEachPairAndGivesNullWhenNothingIsLeft() {
		timed.setResourceIds(R.string.DialogsDBTimeDependant_Part1, R.string.DialogsDBTimeDependant_Part2, R.string.DialogsDBTimeDependant_Part3);
		List<DelimitedStrings.Cell> calendar = timed.matchAll("talkabout", "1");
		List<DelimitedStrings.Cell> fallback = timed.matchAll("time#talkabout", "0000#1");
		assertTrue(fallback.size() > 1);
		assertTrue(calendar.size() > fallback.size());
		// Spaces next to the delimiter are trimmed off the keys and values.
		assertEquals(fallback.size(), timed.matchAll(" time # talkabout", "0000 # 1 ").size());
		for (DelimitedStrings.Cell cell : fallback) {
			assertEquals("0000", timed.getCellPart("time", cell));
		}
		// 0100 is a time of the clock's, not a date of the calendar's.
		assertNotNull(timed.matchAll("time", "0100"));
		assertNull(timed.matchAll("time#talkabout", "0100#1"));
		assertNull(timed.matchAll("talkabout", "9"));
		assertNull(timed.matchAll("time#talkabout", "0000"));
		assertNull(timed.matchAll("unknown", "1"));
		// The clock has its talk for every hour.
		for (int hour = 0; hour < 24; hour++) {
			List<DelimitedStrings.Cell> cells = timed.matchAll("time#talkabout", String.format(Locale.US, "%02d00#2", hour));
			assertEquals(1, cells.size());
			assertTrue("STC".contains(timed.getCellPart("cloudtype", cells.get(0))));
		}
	}
}
