/*
 * Alert dialog that hosts a TireDimPicker preset to the given dimension string. Only the OK button
 * is wired, and it reports the picker's current value to the listener. Closing the dialog any
 * other way reports nothing.
 */
package com.briletor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class TireDimDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final TireDimPicker picker;
    private final OnTireDimSetListener listener;

    public TireDimDialog(Context context, OnTireDimSetListener listener, String preset) {
        super(context);
        this.listener = listener;

        // Inflating with the dialog's own context applies the dialog theme to the picker layout.
        Context themeContext = getContext();
        setButton(BUTTON_POSITIVE, "OK", this);

        LayoutInflater inflater =
                (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tire_dim_picker_dialog, null);
        setView(view);
        picker = (TireDimPicker) view.findViewById(R.id.tireDimPicker);

        picker.setTireDim(preset);

        setTitle(R.string.TireDim);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        notifyListener();
    }

    private void notifyListener() {
    	if (listener != null) {
    	    // Focus is cleared before the value is read, so any edit still in progress in the
    	    // picker ends first.
    	    picker.clearFocus();
    		listener.onTireDimSet(picker, picker.getTireDim());
    	}
    }

}
