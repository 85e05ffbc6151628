// Stand-in for the Play licensing client's policy; the stand-in checker refuses every licence.
package com.briletor.licensing;

import android.content.Context;

public class LicensePolicy {
	public LicensePolicy(Context context, SaltedDeviceKey key) {
	}
}
