package com.briletor;

import android.content.DialogInterface;

import com.briletor.data.result.IResultSheet;
import com.briletor.data.result.ResultSheetMgr;

import java.io.File;
import java.io.IOException;

// Apply the chosen vehicle setup to the result sheet
class ResultSheetSaveListener implements DialogInterface.OnClickListener {
	
	final Results results;
	
	ResultSheetSaveListener(Results results) {
		this.results = results;
	}

	/**
	 * `which` indexes results.setups. The chosen setup goes into a newly loaded copy of the sheet,
	 * which is written back and then reloaded.
	 */
	public void onClick(DialogInterface dialog, int which) {
	    // Finishing the parent activity does not stop the rest of this handler.
	    if (results.parentActivity != null)
	        results.parentActivity.finish();
	    
	    // Load result sheet
	    File resultSheetFile = results.resultSheet.getFile();
	    IResultSheet resultSheet = ResultSheetMgr.load(resultSheetFile, true, false, results.sheetMgr);
	    
	    // Save vehicle setup into result sheet
	    resultSheet.setVehicleSetup(results.setups.get(which));
	    
	    try {
            // Overwrite result sheet file
	        // On IOException the old file stays and the reload is skipped, but dialog 2 is still
	        // removed.
	        ResultSheetMgr.save(results.sheetMgr.getAppDir() + File.separator + results.vehicleSheet.getUniqueId(), resultSheet, 
	                resultSheetFile);
	        
	        // Reload
	        results.reloadResults();
        } catch (IOException e) {
            // Failed to write file
            e.printStackTrace();
        }
	    
	    // Dismiss dialog
	    results.removeDialog(2);
	}
	
}
