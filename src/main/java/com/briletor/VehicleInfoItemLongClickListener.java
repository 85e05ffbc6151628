/*
 * Starts the contextual delete mode on a long press of a selectable row, but only when the sheet
 * has more than one setup, so the last setup cannot be deleted this way.
 */
package com.briletor;

import android.view.View;
import android.widget.AdapterView;

class VehicleInfoItemLongClickListener implements AdapterView.OnItemLongClickListener {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoItemLongClickListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int listPosition, long id) {
		if (vehicleInfo.actionMode != null)
			return false;
		
		SectionedListPosition position = vehicleInfo.sectionedAdapter.getPosition(listPosition);
		if (position != null && vehicleInfo.isSelectable(position) && vehicleInfo.sheet.getSetupCount() > 1) {
			vehicleInfo.selectedPosition = position.getIndex();
			
			// As a context (CAB) menu
			vehicleInfo.actionMode = vehicleInfo.startSupportActionMode(vehicleInfo.actionModeCallback);
			view.setSelected(true);
		}
		// Returning true consumes the press even when no mode starts, so no ordinary click follows
		// it.
		return true;
	}
}
