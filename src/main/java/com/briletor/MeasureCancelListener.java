/*
 * Dialog button handler that forwards any click to Measure.onCancel, whatever the button index.
 */
package com.briletor;

import android.content.DialogInterface;

class MeasureCancelListener implements DialogInterface.OnClickListener {
    final Measure measure;

    MeasureCancelListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancelling ends the weather request.
        measure.onCancel();
    }
}
