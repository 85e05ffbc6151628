/*
 * Stores the transmission picked in ResultParameters' dialog 1 as the TransmissionType parameter,
 * drops the cached dialog and refreshes the list.
 */
package com.briletor;

import android.content.DialogInterface;

class TransmissionChoiceListener implements DialogInterface.OnClickListener {
    final ResultParameters parameters;
    TransmissionChoiceListener(ResultParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void onClick(DialogInterface dialog, int transmIndex) {
        // Set the new transmission type
        parameters.resultSheet.getParameter("TransmissionType").setValue(Integer.valueOf(transmIndex));
        parameters.removeDialog(1);

        // Refresh the list
        parameters.updateResultSheet();
        parameters.refreshList();
    }
}
