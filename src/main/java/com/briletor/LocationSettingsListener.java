/*
 * Sends the user to the system location settings screen, started for a result with request code 5
 * so Measure is called back when the user returns.
 */
package com.briletor;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {
    final Measure measure;

    LocationSettingsListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        measure.startActivityForResult(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5);
    }
}
