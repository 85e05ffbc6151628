/*
 * Opens the calibration tutorial by parsing the calibration_tuto_url string resource into a URI
 * and starting an ACTION_VIEW intent from the Calibrate activity, so any app that handles the link
 * shows it.
 */
package com.briletor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// Listener du bouton "Voir le tuto"
class CalibrationTutorialListener implements DialogInterface.OnClickListener {
    final Calibrate calibration;

    CalibrationTutorialListener(Calibrate calibrate) {
        calibration = calibrate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(calibration.getString(R.string.calibration_tuto_url)));
        calibration.startActivity(intent);
    }
}
