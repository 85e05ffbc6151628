/*
 * Dialog button handler that closes the calibration screen by finishing the Calibrate activity,
 * whichever button index is passed.
 */
package com.briletor;

import android.content.DialogInterface;

// Listener du bouton "Fermer"
class CalibrationCloseListener implements DialogInterface.OnClickListener {
    final Calibrate calibration;

    CalibrationCloseListener(Calibrate calibrate) {
        calibration = calibrate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        calibration.finish();
    }
}
