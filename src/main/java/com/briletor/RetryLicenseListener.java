package com.briletor;

import android.content.DialogInterface;

class RetryLicenseListener implements DialogInterface.OnClickListener {
    final Measure measure;

    RetryLicenseListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        measure.licenseChecker.check(measure.licenseCallback);
    }
}
