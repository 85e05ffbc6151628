/*
 * Dialog button that removes dialog 3, the setup-loading dialog, so the next showDialog(3) builds
 * it anew.
 */
package com.briletor;

import android.content.DialogInterface;

// Cancel loading setup
class VehicleInfoCancelListener implements DialogInterface.OnClickListener {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoCancelListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public void onClick(DialogInterface dialog, int which) {
		vehicleInfo.removeDialog(3);
	}
	
}
