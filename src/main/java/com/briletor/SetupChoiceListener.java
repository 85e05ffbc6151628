package com.briletor;

import android.content.DialogInterface;

import com.briletor.data.result.ResultSheetMgr;

import java.io.File;
import java.io.IOException;

class SetupChoiceListener implements DialogInterface.OnClickListener {
  final AbstractResultActivity activity;
  SetupChoiceListener(AbstractResultActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // which is the tapped position, used as an index into getSetups().
    activity.resultSheet.setVehicleSetup(activity.vehicleSheet.getSetups().get(which));
    try {
      File file = activity.resultSheet.getFile();
      // The sheet is rewritten in full with the new setup; a failed write leaves the old file. The
      // reload then reads it back through onCreate and onResume.
      ResultSheetMgr.save(activity.dataManager.getAppDir() + File.separator + activity.vehicleSheet.getUniqueId(), activity.resultSheet, file);
      activity.reloadActivity();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // Runs on success and failure alike, so a stale checked item is never reused.
    activity.removeDialog(AbstractResultActivity.DIALOG_CHANGE_SETUP);
  }
}
