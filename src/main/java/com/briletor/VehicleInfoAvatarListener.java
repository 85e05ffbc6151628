package com.briletor;

import android.content.Intent;
import android.view.View;

/**
 * A tap on the header's avatar asks for an image, which VehicleInfo gets back under request code
 * 50.
 */
class VehicleInfoAvatarListener implements View.OnClickListener {

	final VehicleInfo vehicleInfo;

	VehicleInfoAvatarListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		vehicleInfo.startActivityForResult(intent, 50);
	}

}
