/*
 * Dialog button handler for retrying; any click calls Measure.restartMeasure, whatever the button
 * index.
 */
package com.briletor;

import android.content.DialogInterface;

class RetryMeasureListener implements DialogInterface.OnClickListener {
    final Measure measure;

    RetryMeasureListener(Measure m) {
        measure = m;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        measure.restartMeasure();
    }
}
