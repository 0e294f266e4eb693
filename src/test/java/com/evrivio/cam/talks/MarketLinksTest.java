/*
 * Checks which links the market helper opens for each store name. It uses a context that records
 * started intents instead of launching them and, when built without a store, rejects market-scheme
 * links.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {

	/** A device with or without a store app: without one, market links find no activity. */
	private static class Device extends ContextWrapper {
		/**
		 * Filled in call order, so the tests read each link by its position.
		 */
		final List<Intent> started = new ArrayList<Intent>();
		final boolean hasStore;

		Device(boolean hasStore) {
			super(RuntimeEnvironment.getApplication());
			this.hasStore = hasStore;
		}

		@Override
		public void startActivity(Intent intent) {
			// Only market-scheme intents fail. Web links are still recorded, which lets the
			// fallback be observed.
			if (!hasStore && "market".equals(intent.getScheme())) {
				throw new ActivityNotFoundException();
			}
			started.add(intent);
		}
	}

	@Test
	public void eachMarketOpensItsPage() {
		Device device = new Device(true);
		MarketLinks.openCompanyPage(device, "play");
		MarketLinks.openCamTalksPage(device, "play");
		MarketLinks.openPhotoTalksPage(device, "play");
		MarketLinks.openCompanyPage(device, "amazon");
		MarketLinks.openCamTalksPage(device, "slideme");
		MarketLinks.openPhotoTalksPage(device, "mobango");
		// play gives market URIs and the other store names give web links; only the first web link
		// is also checked for the browsable category.
		assertEquals(Uri.parse("market://search?q=pub:Evrivio"), device.started.get(0).getData());
		assertEquals(Uri.parse("market://details?id=com.evrivio.cam.talks"), device.started.get(1).getData());
		assertEquals(Uri.parse("market://details?id=com.evrivio.talking.photos"), device.started.get(2).getData());
		assertEquals("www.amazon.com", device.started.get(3).getData().getHost());
		assertTrue(device.started.get(3).hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("slideme.org", device.started.get(4).getData().getHost());
		assertEquals("www.mobango.com", device.started.get(5).getData().getHost());
		for (Intent intent : device.started) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
	}

	@Test
	public void unknownMarketOpensNothingAndNullThrows() {
		Device device = new Device(true);
		// Store names are matched case-sensitively: Play with a capital opens nothing and throws
		// nothing.
		MarketLinks.openCompanyPage(device, "Play");
		assertTrue(device.started.isEmpty());
		try {
			MarketLinks.openCamTalksPage(device, null);
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void withoutAStoreTheWebPageOpens() {
		Device device = new Device(false);
		MarketLinks.openCompanyPage(device, "play");
		MarketLinks.openCamTalksPage(device, "play");
		MarketLinks.openPhotoTalksPage(device, "play");
		String download = RuntimeEnvironment.getApplication().getString(R.string.url_home_page_download);
		String home = RuntimeEnvironment.getApplication().getString(R.string.url_home_page);
		// Without a store, the company and photo pages fall back to the download page and the cam
		// page to the home page, both read from string resources.
		assertEquals(Uri.parse(download), device.started.get(0).getData());
		assertEquals(Uri.parse(home), device.started.get(1).getData());
		assertEquals(Uri.parse(download), device.started.get(2).getData());
		assertTrue(device.started.get(0).hasCategory(Intent.CATEGORY_BROWSABLE));
	}
}
