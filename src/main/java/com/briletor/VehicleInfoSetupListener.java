/*
 * Applies the setup picked in dialog 3, whose list index matches the sheet's setup order. It then
 * removes the dialog, refreshes the views, and saves the sheet unless the vehicle is still being
 * created.
 */
package com.briletor;

import android.content.DialogInterface;

class VehicleInfoSetupListener implements DialogInterface.OnClickListener {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoSetupListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public void onClick(DialogInterface dialog, int which) {
		vehicleInfo.sheet.saveSelectedSetup(vehicleInfo.sheet.getSetupAt(which), vehicleInfo.preferences);
		vehicleInfo.removeDialog(3);
		vehicleInfo.refreshViews();
		if (!vehicleInfo.creation)
			vehicleInfo.saveSheet();
	}
	
}
