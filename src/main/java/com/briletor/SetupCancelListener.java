/*
 * Handles Cancel in the setup choice dialog by discarding the cached dialog, so the next
 * showDialog rebuilds it with the current setup preselected.
 */
package com.briletor;

import android.content.DialogInterface;

class SetupCancelListener implements DialogInterface.OnClickListener {
  final AbstractResultActivity activity;
  SetupCancelListener(AbstractResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.removeDialog(AbstractResultActivity.DIALOG_CHANGE_SETUP);
  }
}
