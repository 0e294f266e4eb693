/*
 * Shows the help screen full screen with the display kept on and wires the social buttons. Both
 * the go-play button and the main icon log the click, then open the company page for the market
 * named by R.string.version_for_market. onStart and onStop report the activity to Google
 * Analytics.
 */
package com.evrivio.cam.talks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class HelpActivity extends Activity {
	
	Button goPlayButton;

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		  // requestWindowFeature has to come before setContentView. SocialButtons has to come
		  // after it, because it looks up the layout's buttons.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);  
		  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_help);
			
		new SocialButtons(HelpActivity.this);
		
        goPlayButton = (Button) findViewById(R.id.btn_goplay);
        goPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AnalyticsTracker.trackButtonClick(HelpActivity.this.getClass().getSimpleName(), v, getApplication());
            	// MarketLinks receives the application context here; its intents carry
            	// FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity context
            	// requires.
            	Context context = getApplicationContext();
				MarketLinks.openCompanyPage(context, context.getResources().getString(R.string.version_for_market));
            }
        });
        
		ImageView iv = (ImageView) findViewById(R.id.ivh1_MainIcon);
		iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AnalyticsTracker.trackButtonClick(HelpActivity.this.getClass().getSimpleName(), v, getApplication());
				Context context = getApplicationContext();
				MarketLinks.openCompanyPage(context, context.getResources().getString(R.string.version_for_market));
            }
        });


	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		// The stop report is sent before super.onStop, mirroring the start report sent after
		// super.onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
