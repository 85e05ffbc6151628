/*
 * Dialog button handler that opens the calibration screen through the custom calibration intent
 * action, started for a result with request code 6 so it reports back to Measure.
 */
package com.briletor;

import android.content.DialogInterface;
import android.content.Intent;

class CalibrationStartListener implements DialogInterface.OnClickListener {
    final Measure measure;

    CalibrationStartListener(Measure m) {
        measure = m;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        measure.startActivityForResult(
            new Intent("com.briletor.intent.CALIBRATION"), 6);
    }
}
