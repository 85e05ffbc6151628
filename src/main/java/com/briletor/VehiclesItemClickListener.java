/*
 * Opens the vehicle info screen for the tapped row with request code 0. It passes the sheet at
 * that position with creation set to false, so edits made there are saved as they are made.
 */
package com.briletor;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class VehiclesItemClickListener implements AdapterView.OnItemClickListener {
	
	final Vehicles vehicles;
	
	VehiclesItemClickListener(Vehicles vehicles) {
		this.vehicles = vehicles;
	}

	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Intent intent = new Intent(vehicles.getApplicationContext(), VehicleInfo.class);

        // The list position is used directly as the sheet index, so the list must have no header
        // and must keep the sheet list's order.
        intent.putExtra("sheet", vehicles.sheetList.getSheet(position));
        intent.putExtra("creation", false);
        vehicles.startActivityForResult(intent, 0);
	}

}
