/*
 * Runs AbstractResultActivity.deleteResultSheet when the user confirms the delete dialog; the
 * activity then deletes the file and closes.
 */
package com.briletor;

import android.content.DialogInterface;

class DeleteResultListener implements DialogInterface.OnClickListener {
  final AbstractResultActivity activity;
  DeleteResultListener(AbstractResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.deleteResultSheet();
  }
}
