package com.briletor;

/**
 * Answer of the licence check: an allowed licence sets the measure screen up on the UI thread,
 * a refused one shows the licence dialog.
 */
public class LicenseCallback {
	final Measure measure;

	LicenseCallback(Measure m) {
		measure = m;
	}

	public void allow(int reason) {
		measure.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				measure.setupLayout();
			}
		});
	}

	public void dontAllow(int reason) {
		measure.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				measure.showDialog(Measure.DIALOG_LICENCE_NO_PLAY_STORE);
			}
		});
	}
}
