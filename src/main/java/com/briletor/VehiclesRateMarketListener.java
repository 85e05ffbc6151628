/*
 * Rate-prompt button on the vehicles list. It stores the "dont_ask_rate_again" flag when the
 * checkbox is ticked, then opens this package's store page through a market URI.
 */
package com.briletor;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class VehiclesRateMarketListener implements DialogInterface.OnClickListener {
	
	final Vehicles vehicles;

	VehiclesRateMarketListener(Vehicles vehicles) {
		this.vehicles = vehicles;
	}
	
	public void onClick(DialogInterface dialog, int which) {
        if (vehicles.rateCheckBox.isChecked())
            vehicles.preferences.edit().putBoolean("dont_ask_rate_again", true).commit();
        // Opens this package's store listing. Without a store app nothing opens.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.briletor"));
        // ActivityNotFoundException is caught and ignored, so the click ends without crashing the
        // screen.
        try {
            vehicles.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
        }
    }
    
}
