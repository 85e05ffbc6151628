/*
 * Opens the dyno tutorial by parsing the dyno_tuto_url string resource into a URI and starting an
 * ACTION_VIEW intent from the Measure activity.
 */
package com.briletor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class DynoTutorialListener implements DialogInterface.OnClickListener {
    final Measure measure;

    DynoTutorialListener(Measure m) {
        measure = m;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(measure.getString(R.string.dyno_tuto_url)));
        measure.startActivity(intent);
    }
}
