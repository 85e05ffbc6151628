/*
 * Dialog button handler that stores dont_show_dyno_advice as true through Measure's storage
 * preferences, committing the flag at once.
 */
package com.briletor;

import android.content.DialogInterface;

class DynoAdviceDismissListener implements DialogInterface.OnClickListener {
    final Measure measure;

    DynoAdviceDismissListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        measure.storage.getPrefs().edit().putBoolean(
                "dont_show_dyno_advice", true).commit();
    }
}
