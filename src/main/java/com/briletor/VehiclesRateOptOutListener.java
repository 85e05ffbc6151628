/*
 * Decline button on the vehicles rate prompt. It writes the "dont_ask_rate_again" flag only when
 * the checkbox is ticked, and otherwise does nothing.
 */
package com.briletor;

import android.content.DialogInterface;

class VehiclesRateOptOutListener implements DialogInterface.OnClickListener {
	
	final Vehicles vehicles;

	VehiclesRateOptOutListener(Vehicles vehicles) {
		this.vehicles = vehicles;
	}

	public void onClick(DialogInterface dialog, int which) {
        if (vehicles.rateCheckBox.isChecked())
            vehicles.preferences.edit().putBoolean("dont_ask_rate_again", true).commit();
	}
    
}
