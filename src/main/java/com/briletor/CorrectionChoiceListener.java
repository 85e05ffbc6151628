/*
 * Applies the correction type picked in ResultParameters' dialog 2 to its sheet, marks the sheet
 * as corrected, discards the cached dialog and refreshes the parameter list.
 */
package com.briletor;

import android.content.DialogInterface;

import com.briletor.data.ParametersManager;

class CorrectionChoiceListener implements DialogInterface.OnClickListener {
    final ResultParameters parameters;
    CorrectionChoiceListener(ResultParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void onClick(DialogInterface dialog, int corrIndex) {
        // Set the new correction type
        parameters.resultSheet.setCorrection(ParametersManager.ECorrection.values()[corrIndex]);
        parameters.resultSheet.setCorrected(true);
        parameters.removeDialog(2);

        // Refresh the list
        parameters.updateResultSheet();
        parameters.refreshList();
    }
}
