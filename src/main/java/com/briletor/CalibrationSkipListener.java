/*
 * Handles the "don't show again" button by storing dont_show_calibration_advice as true in the
 * app's shared preferences, written synchronously with commit.
 */
package com.briletor;

import android.content.DialogInterface;

import com.briletor.data.AppStorage;

// Listener du bouton "Ne plus afficher ce message"
class CalibrationSkipListener implements DialogInterface.OnClickListener {
    final Calibrate calibration;

    CalibrationSkipListener(Calibrate calibrate) {
        calibration = calibrate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppStorage.getInstance(calibration.getApplicationContext())
            .getPrefs().edit().putBoolean("dont_show_calibration_advice", true).commit();
    }
}
