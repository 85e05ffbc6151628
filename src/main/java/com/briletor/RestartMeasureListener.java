/*
 * Dialog button handler that calls Measure.restartMeasure on any click, whatever the button index.
 */
package com.briletor;

import android.content.DialogInterface;

class RestartMeasureListener implements DialogInterface.OnClickListener {
    final Measure measure;

    RestartMeasureListener(Measure m) {
        measure = m;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        measure.restartMeasure();
    }
}
