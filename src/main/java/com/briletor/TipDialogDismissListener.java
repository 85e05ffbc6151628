/*
 * Handles the tip dialog's "don't show again" button by storing true under the activity's
 * tipPrefKey with a synchronous commit.
 */
package com.briletor;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

class TipDialogDismissListener implements DialogInterface.OnClickListener {
  final AbstractResultActivity activity;
  TipDialogDismissListener(AbstractResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean(activity.tipPrefKey, true).commit();
  }
}
