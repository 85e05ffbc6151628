/*
 * Stores the tapped transmission choice as its list index in the TransmissionType parameter, so
 * the dialog's item order defines the stored values. It then removes dialog 1, refreshes the views
 * and saves unless creating.
 */
package com.briletor;

import android.content.DialogInterface;

class VehicleInfoTransmissionListener implements DialogInterface.OnClickListener {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoTransmissionListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public void onClick(DialogInterface dialog, int which) {
		vehicleInfo.sheet.getParameter("TransmissionType").setValue(Integer.valueOf(which));
		vehicleInfo.removeDialog(1);
		vehicleInfo.refreshViews();
		if (!vehicleInfo.creation)
			vehicleInfo.saveSheet();
	}
	
}
