/*
 * Dialog click handler whose onClick does nothing, so the button acts only through the dialog's
 * own handling.
 */
package com.briletor;

import android.content.DialogInterface;

class NoOpListener implements DialogInterface.OnClickListener {
    final Measure measure;

    NoOpListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No-op
    }
}
