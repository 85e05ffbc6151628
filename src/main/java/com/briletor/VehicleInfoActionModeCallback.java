/*
 * Runs the contextual action bar that deletes a setup on the vehicle screen. Its title names the
 * setup at selectedPosition. Delete removes that setup, refreshes the views, saves unless the
 * vehicle is still being created, and ends the mode.
 */
package com.briletor;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;


class VehicleInfoActionModeCallback implements ActionMode.Callback {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoActionModeCallback(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.delete, menu);
        return true;
    }

	/**
	 * Runs again on every invalidate, which the item click listener triggers after changing
	 * selectedPosition, so the title follows the selection.
	 */
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(vehicleInfo.getText(R.string.setup) + " : "
        		+ vehicleInfo.sheet.getSetups().get(vehicleInfo.selectedPosition).getName());
        return true;
    }

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_delete:
        	vehicleInfo.sheet.removeSetupAt(vehicleInfo.selectedPosition);
        	vehicleInfo.refreshViews();
			if (!vehicleInfo.creation)
				vehicleInfo.saveSheet();
            mode.finish();
            return true;
        default:
            return false;
        }
    }

    // Called when the user exits the action mode
    public void onDestroyActionMode(ActionMode mode) {
    	// Clearing this field lets a later long press start a new mode, since the long-click
    	// listener returns early while it is set.
    	vehicleInfo.actionMode = null;
    }
	
}
