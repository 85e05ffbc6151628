// Stand-in for the Parse SDK's com.parse.ParseAnalytics: records the intents of the "app opened"
// events it is given (getAppOpenings()), on the main thread like the SDK's background send.
package com.parse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ParseAnalytics {
	private static final List<Intent> appOpenings = new ArrayList<Intent>();

	public static void trackAppOpenedInBackground(final Intent intent) {
		LocalParseStore.later(() -> appOpenings.add(intent));
	}

	public static List<Intent> getAppOpenings() {
		return appOpenings;
	}
}
