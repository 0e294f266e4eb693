/*
 * Wires four social image buttons of an activity's layout to listeners. Each listener logs the
 * click through AnalyticsTracker, then opens a profile page with ACTION_VIEW. The constructor
 * needs setContentView to have run with those four ids present, or findViewById returns null.
 */
package com.evrivio.cam.talks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

public class SocialButtons {
	
	Activity activity;
	
	/**
	 * The listener fields are initialised before the constructor body runs, so they are already
	 * set when attached here.
	 */
	SocialButtons(Activity activity) {
		this.activity = activity;
		
        ((ImageButton) activity.findViewById(R.id.btnFacebook)).setOnClickListener(facebookListener);
        ((ImageButton) activity.findViewById(R.id.btnPinterest)).setOnClickListener(pinterestListener);
        ((ImageButton) activity.findViewById(R.id.btnGooglePlus)).setOnClickListener(googlePlusListener);
        ((ImageButton) activity.findViewById(R.id.btnInstagram)).setOnClickListener(instagramListener);
		
	}
	/**
	 * Opens the home page URL resource. Unlike the other listeners, it logs no click and catches
	 * no start failure.
	 */
	public View.OnClickListener websiteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(activity.getResources().getString(R.string.url_home_page)));
			activity.startActivity(intent);		
		}
 	};
 	
 	public View.OnClickListener facebookListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
			// The label is "SocialButtons_" plus the button's id name, cut to 20 characters.
			AnalyticsTracker.trackButtonClick(SocialButtons.this.getClass().getSimpleName(), v, activity.getApplication());
 		    // The app URI is tried first. If starting it throws, for instance with no handler for
 		    // that scheme, the web page is opened, and a failure there reaches the caller.
 		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001"));
 	        try {
 	            activity.startActivity(intent);
 	        } catch(Exception e) {
 	            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/SampleDev/100000000000001"));
 	            activity.startActivity(intent);
 	        }
 		}
 	};
 	
 	public View.OnClickListener pinterestListener = new View.OnClickListener() {

 		@Override
 		public void onClick(View v) {
			AnalyticsTracker.trackButtonClick(SocialButtons.this.getClass().getSimpleName(), v, activity.getApplication());
 		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pinterest.com/sampledev/"));
 	        try {
 	            // A failure to start is swallowed, so the click then does nothing visible beyond
 	            // the logged event.
 	            activity.startActivity(intent);
 	        } catch(Exception e) {
 	        }
 		}
 	};
 	
 	public View.OnClickListener googlePlusListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
			AnalyticsTracker.trackButtonClick(SocialButtons.this.getClass().getSimpleName(), v, activity.getApplication());
 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+SampleDev"));
		        try {
		            activity.startActivity(intent);
		        } catch(Exception e) {
		        }
 		}
 	};
 	
 	public View.OnClickListener instagramListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
			AnalyticsTracker.trackButtonClick(SocialButtons.this.getClass().getSimpleName(), v, activity.getApplication());
 		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sampledev/"));
		        try {
		            activity.startActivity(intent);
		        } catch(Exception e) {
		        }
 		}
 	};
}
