package com.briletor;

import android.content.DialogInterface;

class TestAdviceDismissListener implements DialogInterface.OnClickListener {
    final Measure measure;

    TestAdviceDismissListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Persistent flag. commit() writes it synchronously, so it is stored even if the screen
        // closes right away.
        measure.storage.getPrefs().edit().putBoolean(
                "dont_show_test_advice", true).commit();
    }
}
