/*
 * Callback through which a tire dimension picker reports the dimension string that was chosen.
 */
package com.briletor;

public interface OnTireDimSetListener {
    public void onTireDimSet(TireDimPicker picker, String tireDim);
}
