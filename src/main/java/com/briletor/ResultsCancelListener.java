/*
 * Dialog button handler on the results screen. It removes dialog 2, so the next showDialog(2)
 * builds that dialog anew.
 */
package com.briletor;

import android.content.DialogInterface;

// Indicate user cancellation
class ResultsCancelListener implements DialogInterface.OnClickListener {
	
	final Results results;
	
	ResultsCancelListener(Results results) {
		this.results = results;
	}

	public void onClick(DialogInterface dialog, int which) {
	    results.removeDialog(2);
	}
	
}
