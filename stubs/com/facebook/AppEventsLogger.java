// Stand-in for the Facebook SDK's com.facebook.AppEventsLogger: records each app activation it is given
// (getActivations(): "<context class name> <application id>") instead of sending it.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
	private static final List<String> activations = new ArrayList<String>();

	public static void activateApp(Context context, String applicationId) {
		activations.add(context.getClass().getName() + " " + applicationId);
	}

	public static List<String> getActivations() {
		return activations;
	}
}
