/*
 * Gear ratio editor built on ValueInputActivity. onCreate sets the hard limits, the narrower
 * warning range and their messages, and fills the field with the ratio in two decimals on first
 * creation. It then attaches the text watcher and the input listener. OK parses the field into the
 * gear and returns it.
 */
package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briletor.data.AppStorage;
import com.briletor.data.vehicle.VehicleGear;

/**
 * Edits the ratio of the VehicleGear extra "gear"; OK returns the gear under the same extra.
 */
public class EditGear extends ValueInputActivity {
	private VehicleGear gear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gear = (VehicleGear) getIntent().getSerializableExtra("gear");
		setTitle(R.string.gear_ratio);
		valueView.setText(gear.getLabel(getResources()));
		// Gearbox ratios run from about 0.5 (overdrive) to 5 (first gear).
		lowerLimit = 0.1;
		upperLimit = 10;
		secondLowerLimit = 0.5;
		secondUpperLimit = 5;
		outOfRangeMessage = getString(R.string.value_out_of_range, "0.1", "10");
		warningMessage = getString(R.string.value_warning, "0.5", "5");

		if (savedInstanceState == null)
			inputField.setText(AppStorage.twoDecimalFormat.format(gear.getRatio()));
		inputField.addTextChangedListener(this);
		setupInputListener();
	}

	@Override
	public void onClickOk(View v) {
		// parseDouble throws on text that is not a number. The keyboard's done key reaches this
		// only after isWithinLimits has accepted the text.
		gear.setRatio(Double.parseDouble(inputField.getText().toString()));
		setResult(RESULT_OK, new Intent().putExtra("gear", gear));
		finish();
	}

	@Override
	public void onClickCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
