/*
 * Decline button of the results rate prompt. It records the "dont_ask_rate_again" flag only when
 * the checkbox is ticked, and otherwise does nothing.
 */
package com.briletor;

import android.content.DialogInterface;

class ResultsRateOptOutListener implements DialogInterface.OnClickListener {
	
	final Results results;

	ResultsRateOptOutListener(Results results) {
		this.results = results;
	}

	public void onClick(DialogInterface dialog, int which) {
        if (results.rateCheckBox.isChecked())
            results.preferences.edit().putBoolean("dont_ask_rate_again", true).commit();
	}
    
}
