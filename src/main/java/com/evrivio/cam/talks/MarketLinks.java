/*
 * Opens store or web pages chosen by a market key. For "play", each page method reads a URL string
 * resource and opens it with a plain ACTION_VIEW intent. The other known keys use fixed web
 * addresses through browsable intents, and an unknown key opens nothing. When no activity can
 * handle the intent, the ActivityNotFoundException is caught and a home page URL resource is
 * opened instead.
 */
package com.evrivio.cam.talks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketLinks {
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. CATEGORY_BROWSABLE
	 * limits matches to activities that accept links from a browser.
	 */
	public static void  openBrowsableUrl(Context context, String url) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}
	
	/**
	 * Unlike openBrowsableUrl, this adds no browsable category, so any ACTION_VIEW handler for the
	 * URI can answer.
	 */
	public static void openViewUrl(Context context, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	/**
	 * market must be non-null, since equals is called on it.
	 */
	public static void openCompanyPage(Context context, String market) {
		try {
			if (market.equals("play")) {
				openViewUrl(context, context.getResources().getString(R.string.url_play_market_evrivio));
			}
	
			else if (market.equals("slideme")) {
				openBrowsableUrl(context, "http://slideme.org/applications/sampledev");
			}
			else if (market.equals("amazon")) {
				openBrowsableUrl(context, "http://www.amazon.com/gp/mas/dl/android?p=com.evrivio.talking.photos&showAll=1");
			}
			else if (market.equals("androidpit")) {
				openBrowsableUrl(context, "http://www.androidpit.com/developer/1000001/sampledev");
			}
			else if (market.equals("appsopera")) {
				openBrowsableUrl(context, "http://apps.opera.com/en_si/catalog.php?search=sampledev");
			}
			else if (market.equals("mobango")) {
				openBrowsableUrl(context, "http://www.mobango.com/sampledev/?username=SampleDev&type=user");
			}
		} catch (ActivityNotFoundException anfe) {
			// This falls back to url_home_page_download, while openCamTalksPage falls back to
			// url_home_page. An error from this second start reaches the caller.
			openBrowsableUrl(context, context.getResources().getString(R.string.url_home_page_download));
		}
	}
	
	public static void openCamTalksPage(Context context, String market) {
		try {
			if (market.equals("play")) {
				openViewUrl(context, context.getResources().getString(R.string.url_play_market_camtalks));		
			}

			else if (market.equals("slideme")) {
				openBrowsableUrl(context, "http://slideme.org/application/cam-talks");
			}
			else if (market.equals("amazon")) {
				openBrowsableUrl(context, "http://www.amazon.com/gp/mas/dl/android?p=com.evrivio.cam.talks");
			}
			else if (market.equals("androidpit")) {
				openBrowsableUrl(context, "http://www.androidpit.com/en/android/market/apps/app/com.evrivio.cam.talks");
			}
			else if (market.equals("appsopera")) {
				openBrowsableUrl(context, "http://apps.opera.com/en_si/cam_talks.html");
			}
			else if (market.equals("mobango")) {
				openBrowsableUrl(context, "http://www.mobango.com/cam-talks/?catid=11&cid=1858111");
			}
		} catch (ActivityNotFoundException anfe) {
			openBrowsableUrl(context, context.getResources().getString(R.string.url_home_page));
		}
		
	}
	
	/**
	 * Uses the same key set and fallback resource as openCompanyPage, with different target pages.
	 */
	public static void openPhotoTalksPage(Context context, String market) {
		try {
			if (market.equals("play")) {
				openViewUrl(context, context.getResources().getString(R.string.url_play_market_phototalks));		
			}

			else if (market.equals("slideme")) {
				openBrowsableUrl(context, "http://slideme.org/application/photo-talks");
			}
			else if (market.equals("amazon")) {
				openBrowsableUrl(context, "http://www.amazon.com/gp/mas/dl/android?p=com.evrivio.talking.photos");
			}
			else if (market.equals("androidpit")) {
				openBrowsableUrl(context, "http://www.androidpit.com/en/android/market/apps/app/com.evrivio.talking.photos");
			}
			else if (market.equals("appsopera")) {
				openBrowsableUrl(context, "http://apps.opera.com/en_si/photo_talks.html");
			}
			else if (market.equals("mobango")) {
				openBrowsableUrl(context, "http://www.mobango.com/photo-talks/?catid=11&cid=1772761");
			}

		} catch (ActivityNotFoundException anfe) {
			openBrowsableUrl(context, context.getResources().getString(R.string.url_home_page_download));
		}
	}

}
