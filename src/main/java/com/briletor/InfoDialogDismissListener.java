/*
 * Handles the info dialog's "don't show again" button by storing true under the activity's
 * infoPrefKey, which onResume checks before showing the dialog.
 */
package com.briletor;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

class InfoDialogDismissListener implements DialogInterface.OnClickListener {
  final AbstractResultActivity activity;
  InfoDialogDismissListener(AbstractResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // commit writes synchronously, so the flag is stored before the next resume reads it.
    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean(activity.infoPrefKey, true).commit();
  }
}
