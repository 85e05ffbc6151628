/*
 * Applies the size chosen in the TireDim picker to the sheet's TireDim parameter, drops cached
 * dialog 0 and refreshes the parameter list in ResultParameters.
 */
package com.briletor;

class TireDimSelectListener implements OnTireDimSetListener {
    final ResultParameters parameters;
    TireDimSelectListener(ResultParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void onTireDimSet(TireDimPicker picker, String tireDim) {
        // Set the new tireDim
        parameters.resultSheet.getParameter("TireDim").setValue(tireDim);
        // Removing the dialog makes the next showDialog(0) from ParameterItemClickListener build a
        // fresh picker.
        parameters.removeDialog(0);

        // Refresh the list
        parameters.updateResultSheet();
        parameters.refreshList();
    }
}
