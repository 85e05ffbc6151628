// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.EasyTracker: one tracker per
// process; activityStart sends an app view hit named after the activity, activityStop records the stop
// (getStoppedActivities()). Hits are recorded (getSentHits()), not sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;
	private final List<String> stoppedActivities = new ArrayList<String>();

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		if (instance == null) instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("&cd", activity.getClass().getCanonicalName()).build());
	}

	public void activityStop(Activity activity) {
		stoppedActivities.add(activity.getClass().getCanonicalName());
	}

	public List<String> getStoppedActivities() {
		return stoppedActivities;
	}
}
