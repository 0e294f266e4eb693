/*
 * Static helpers that send analytics hits through the tracker shared by MyApplication, so
 * MyApplication.onCreate must have run first. Button clicks become ui_action/button_click events
 * labelled by screen and view id. trackException sends a non-fatal exception hit and, optionally,
 * an extra event.
 */
package com.evrivio.cam.talks;

import android.app.Application;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
	
	public static void trackButtonClick(String screenName, View v, Application app) {
		Tracker tracker = MyApplication.getTracker();
		// The label is the screen name plus the view's resource entry name cut to 20 characters,
		// for example "HelpActivity_btn_goplay". A view id with no resource entry makes this
		// lookup throw Resources.NotFoundException.
		String buttonName = app.getApplicationContext().getResources().getResourceEntryName(v.getId());
		if (buttonName.length() > 20 ) {
			buttonName = buttonName.substring(0, 20);
		}
		tracker.send(new HitBuilders.EventBuilder()
		    .setCategory("ui_action")
		    .setAction("button_click")
		    .setLabel(screenName + "_" + buttonName)
		    .build());
	}
	
	public static void trackEvent(String category, String action, String label, Long value) {
		Tracker tracker = MyApplication.getTracker();
		
		// A null value leaves the value off the event entirely.
		if (value != null) {
			tracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(action)
		    .setLabel(label)
		    .setValue(value)
		    .build());
		}
		else {
			tracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(action)
		    .setLabel(label)
		    .build());			
		}

	}
	
	public static void trackException(String ctx, Throwable t, String activityName, Application app) {
			Tracker tracker = MyApplication.getTracker();
			tracker.send(new HitBuilders.ExceptionBuilder()
			    .setDescription(
			            new StandardExceptionParser(app.getApplicationContext(), null)
			                    .getDescription(Thread.currentThread().getName(), t))
			    .setFatal(false)
			    .build());
			// The extra event, with ctx as action and the activity name as label, is sent only
			// when activityName is given.
			if (activityName != null) {
				tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("caught_exception")
			    .setAction(ctx)
			    .setLabel(activityName)
			    .build());
			}

	}
}
