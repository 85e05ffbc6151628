package com.briletor;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's done action acts as OK, but only for a value within the limits, as the OK item.
 */
class InputEditorActionListener implements TextView.OnEditorActionListener {

	final ValueInputActivity activity;

	InputEditorActionListener(ValueInputActivity activity) {
		this.activity = activity;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_DONE)
			return false;
		if (activity.isWithinLimits(v.getText().toString()))
			activity.onClickOk(v);
		return true;
	}

}
