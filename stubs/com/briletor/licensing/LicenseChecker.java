// Stand-in for the Play licensing client. No licence server can be reached here, so every
// check is refused, later on the main thread as a server's answer would come: nothing passes it.
package com.briletor.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briletor.LicenseCallback;

public class LicenseChecker {
	/** Answer code of a refused licence (the server's NOT_LICENSED). */
	public static final int NOT_LICENSED = 0x0561;

	public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
	}

	public void check(final LicenseCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public void destroy() {
	}
}
