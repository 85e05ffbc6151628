package com.briletor;

import android.content.DialogInterface;

import com.briletor.data.result.ResultSheetMgr;

import java.io.File;
import java.io.FileOutputStream;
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
      // The sheet is rewritten in full with the new setup beside the old file, which it replaces
      // only once written. The reload then reads it back through onCreate and onResume.
      File written = new File(file.getPath() + ".tmp");
      ResultSheetMgr.save(activity.dataManager.getAppDir() + File.separator + activity.vehicleSheet.getUniqueId(), activity.resultSheet, new FileOutputStream(written));
      file.delete();
      written.renameTo(file);
      activity.reloadActivity();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // Runs on success and failure alike, so a stale checked item is never reused.
    activity.removeDialog(AbstractResultActivity.DIALOG_CHANGE_SETUP);
  }
}
