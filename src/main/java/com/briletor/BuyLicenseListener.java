/*
 * Dialog button handler that sends the user from the measure screen to the application's store
 * page, built from the package name of the Measure activity it holds.
 */
package com.briletor;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class BuyLicenseListener implements DialogInterface.OnClickListener {
    /**
     * Used both to start the store intent and to supply the package name.
     */
    final Measure measure;

    BuyLicenseListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the application's page in the store. Without a store app nothing opens.
        try {
            measure.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + measure.getPackageName())));
        } catch (ActivityNotFoundException e) {
        }
    }
}
