package com.briletor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UninstallListener implements DialogInterface.OnClickListener {
    final Measure measure;

    UninstallListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Asks the system to remove this package.
        measure.startActivity(new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + measure.getPackageName())));
    }
}
