// Stand-in for the Play licensing client. No licence server can be reached here, so every
// check is refused: nothing passes it.
package com.briletor.licensing;

import android.content.Context;

import com.briletor.LicenseCallback;

public class LicenseChecker {
	/** Answer code of a refused licence (the server's NOT_LICENSED). */
	public static final int NOT_LICENSED = 0x0561;

	public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
	}

	public void check(LicenseCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	public void destroy() {
	}
}
