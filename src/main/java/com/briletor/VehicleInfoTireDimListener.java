/*
 * Writes the picked tire dimension into the TireDim parameter, removes dialog 0, refreshes the
 * views, and saves unless the vehicle is still being created.
 */
package com.briletor;

class VehicleInfoTireDimListener implements OnTireDimSetListener {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoTireDimListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public void onTireDimSet(TireDimPicker picker, String tireDim) {
		vehicleInfo.sheet.getParameter("TireDim").setValue(tireDim);
		vehicleInfo.removeDialog(0);
		vehicleInfo.refreshViews();
		if (!vehicleInfo.creation)
			vehicleInfo.saveSheet();
	}
	
}
