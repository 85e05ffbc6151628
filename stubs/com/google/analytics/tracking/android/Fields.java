// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.Fields (its parameter names):
// customDimension(index) is the hit parameter of custom dimension number index.
package com.google.analytics.tracking.android;

public class Fields {
	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
