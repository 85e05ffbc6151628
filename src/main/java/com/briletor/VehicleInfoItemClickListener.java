/*
 * Routes taps on the vehicle screen's sectioned list. While an action mode is open, a tap only
 * moves the selected setup and refreshes the action bar. Otherwise the header opens car info
 * editing, and each row opens an editor chosen by section and sheet type. Each editor uses its own
 * request code (0, 10, 20, 30, 40), so their results can be told apart. Tire dimension and
 * transmission type are edited in dialogs 0 and 1 instead.
 */
package com.briletor;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.briletor.data.ISheet;
import com.briletor.data.vehicle.ExpertVehicleSheet;
import com.briletor.data.vehicle.SheetParameter;

class VehicleInfoItemClickListener implements AdapterView.OnItemClickListener {
	
	final VehicleInfo vehicleInfo;
	
	VehicleInfoItemClickListener(VehicleInfo vehicleInfo) {
		this.vehicleInfo = vehicleInfo;
	}

	public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
		Log.d(VehicleInfo.TAG, "Click at position " + listPosition);
		
		if (vehicleInfo.actionMode != null) {
			// In selection mode, the header and rows that are not selectable are ignored. The
			// row's index within its section, not the list position, becomes the selection.
			SectionedListPosition position = vehicleInfo.sectionedAdapter.getPosition(listPosition);
			if (position == null || !vehicleInfo.isSelectable(position))
				return;
			vehicleInfo.selectedPosition = position.getIndex();

			// Refresh context (CAB) menu
			vehicleInfo.actionMode.invalidate();
			return;
		}
		
		// The header is recognised by identity with the adapter's header view, which getView
		// returns unchanged for that row.
		if (view == vehicleInfo.sectionedAdapter.getHeader()) {
			// Car information section
			
			Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditCarInfo.class);
			// Push car name, make, model and year to next activity
			String make = vehicleInfo.sheet.getMake();
			String model = vehicleInfo.sheet.getModel();
			Integer year = vehicleInfo.sheet.getYear();
			
			// Without a vehicle definition, initialize to Astra GSI
			if (vehicleInfo.sheet.getDescription() == null) {
				make = "Opel";
				model = "Astra GSI 16v";
				year = 1992;
			}
			
			// The name is read from the on-screen name field, so unsaved edits to it are passed
			// on.
			intent.putExtra("vehicle_name", vehicleInfo.nameView.getText().toString());
	        intent.putExtra("vehicle_make", make);
	        intent.putExtra("vehicle_model", model);
	        intent.putExtra("vehicle_year", year);
			
			// Request code 0 marks the car info editor.
			vehicleInfo.startActivityForResult(intent, 0);

		}  else {
			// Get appropriate section/index with respect to header
			SectionedListPosition position = vehicleInfo.sectionedAdapter.getPosition(listPosition);
			// The adapter disables separator rows, so a click here always lands on an item row
			// with a non-null index.
			Log.d(VehicleInfo.TAG, "Click at (" + position.getSection() + "," + position.getIndex() +")");
			
			// Section numbers depend on sheet type: expert sheets show parameters, gears, setups
			// and notes (0 to 3); other sheets show parameters, setups and notes (0 to 2).
			switch (position.getSection()) {
			
			// Parameters section
	        case 0:
	        	// The row index within section 0 is used directly as the sheet's parameter index,
	        	// so the list must show parameters in sheet order.
	        	SheetParameter parameter = vehicleInfo.sheet.getParameterAt(position.getIndex());
	        	
	        	// Handle edition of tire dimensions
	        	if (parameter.getName().equals("TireDim")) {
	        		// These names must match those passed to getParameter by the tire and
	        		// transmission listeners.
	        		// Built afresh, so it opens on the sheet's value after a cancel.
	        		vehicleInfo.removeDialog(0);
	        		vehicleInfo.showDialog(0);
	        		
	        	} else if (parameter.getName().equals("TransmissionType")) {
	        		// Unlike dialog 0, dialog 1 is not removed first, so an instance already built
	        		// is shown again.
	        		vehicleInfo.showDialog(1);
	        		
	        	} else {
	        	
		        	// Handle edition for other types of parameters
		            Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditParameter.class);
		            
		            intent.putExtra("parameter", parameter);
		            // Request code 10 marks parameter edits, kept apart from gear (20), setup (30)
		            // and notes (40) edits.
		            vehicleInfo.startActivityForResult(intent, 10);
	        	}
	        	break;
	        	
	        // Gears section for expert vehicles, setups section otherwise
	        case 1:
	        	if (vehicleInfo.sheet.getType() == ISheet.Type.EXPERT) {
	        		// The cast relies on the EXPERT type check just above.
	        		ExpertVehicleSheet expert = (ExpertVehicleSheet) vehicleInfo.sheet;
	        		
			        Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditGear.class);
		            intent.putExtra("gear", expert.getGearAt(position.getIndex()));
		            vehicleInfo.startActivityForResult(intent, 20);
		            
	        	} else {
		        	Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditSetup.class);
		        	// For non-expert sheets, section 1 holds setups, so the row index is a setup
		        	// index.
		        	intent.putExtra("setup", vehicleInfo.sheet.getSetupAt(position.getIndex()));
		        	vehicleInfo.startActivityForResult(intent, 30);
	        	}
	            break;
	        	
	        // Setups for expert vehicle or notes section
	        case 2:
	        	
	        	if (vehicleInfo.sheet.getType() == ISheet.Type.EXPERT) {
		        	Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditSetup.class);
		        	intent.putExtra("setup", vehicleInfo.sheet.getSetupAt(position.getIndex()));
		        	vehicleInfo.startActivityForResult(intent, 30);
	        	} else {
		            Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditNotes.class);
		        	// Notes are only added when present, so the editor receives no extra for a
		        	// sheet without notes.
		        	String notes = vehicleInfo.sheet.getNotes();
		        	if (notes != null)
		                intent.putExtra("notes", notes);
		            vehicleInfo.startActivityForResult(intent, 40);
	        	}
	            break;
	            
	        // Notes section
	        case 3:
	            // Section 3 only exists for expert sheets, so this case always opens the notes
	            // editor.
	            Intent intent = new Intent(vehicleInfo.getApplicationContext(), EditNotes.class);
	        	String notes = vehicleInfo.sheet.getNotes();
	        	if (notes != null)
	                intent.putExtra("notes", notes);
	            vehicleInfo.startActivityForResult(intent, 40);
	            break;
	        }
		}
	}
	
}
