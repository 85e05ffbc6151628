/*
 * Dialog button that makes the vehicles screen reload its vehicle list, whichever button index was
 * pressed.
 */
package com.briletor;

import android.content.DialogInterface;

class VehiclesRefreshListener implements DialogInterface.OnClickListener {
	
	final Vehicles vehicles;
	
	VehiclesRefreshListener(Vehicles vehicles) {
		this.vehicles = vehicles;
	}

	public void onClick(DialogInterface dialog, int which) {
		vehicles.reloadVehicles();
	}

}
