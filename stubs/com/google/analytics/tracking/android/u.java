// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.u (its parameter names):
// a(index) is the hit parameter of custom dimension number index.
package com.google.analytics.tracking.android;

public class u {
	public static String a(int index) {
		return "&cd" + index;
	}
}
