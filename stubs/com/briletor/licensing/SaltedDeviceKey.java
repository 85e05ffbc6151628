// Stand-in for the Play licensing client's device-bound key; the stand-in checker refuses every
// licence.
package com.briletor.licensing;

public class SaltedDeviceKey {
	public SaltedDeviceKey(byte[] salt, String packageName, String deviceId) {
	}
}
