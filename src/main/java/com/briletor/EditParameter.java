/*
 * Editor for one numeric sheet parameter. When the parameter has a unit key, the user's unit from
 * UnitsManager becomes the converter, and the limits, messages and initial value are shown in that
 * unit. Without a unit key, values are shown as stored, in two decimals. OK converts the typed
 * number back to metric before storing it in the parameter and returning it.
 */
package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briletor.data.AppStorage;
import com.briletor.data.UnitsManager;
import com.briletor.data.vehicle.SheetParameter;

/**
 * Edits the number of the SheetParameter extra "parameter" in its displayed unit, within its
 * limits; OK returns the parameter, new value in metric, under the same extra.
 */
public class EditParameter extends ValueInputActivity {
	private SheetParameter parameter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parameter = (SheetParameter) getIntent().getSerializableExtra("parameter");
		setTitle(parameter.getLabel(getResources()));
		valueView.setText(parameter.getLabel(getResources()));
		if (parameter.getUnitKey() != null) {
			UnitsManager units = UnitsManager.getInstance(AppStorage.getInstance(this).getPrefs());
			converter = units.getUnit(parameter.getUnitKey());
			unitView.setText(units.getUnitLabel(parameter.getUnitKey()));
		} else {
			unitView.setText(parameter.getUnitLabel());
		}
		// The limits are kept as the parameter gives them, in metric; only the messages and the
		// initial text go through display.
		lowerLimit = parameter.getLowerLimit();
		upperLimit = parameter.getUpperLimit();
		secondLowerLimit = parameter.getWarningLowerLimit();
		secondUpperLimit = parameter.getWarningUpperLimit();
		outOfRangeMessage = getString(R.string.value_out_of_range, display(lowerLimit), display(upperLimit));
		warningMessage = getString(R.string.value_warning, display(secondLowerLimit), display(secondUpperLimit));

		if (savedInstanceState == null)
			inputField.setText(display(((Number) parameter.getValue()).doubleValue()));
		inputField.addTextChangedListener(this);
		setupInputListener();
	}

	/** A metric value in the displayed unit. */
	private String display(double metric) {
		// With a converter, the metric value goes through fromMetric and is printed by
		// toPlainString; without one, for example 1.5 is printed through the two-decimal format.
		return (converter != null) ? converter.toPlainString(converter.fromMetric(metric))
				: AppStorage.twoDecimalFormat.format(metric);
	}

	@Override
	public void onClickOk(View v) {
		double value = Double.parseDouble(inputField.getText().toString());
		// The typed number is in the display unit, so it is turned back to metric before being
		// stored.
		if (converter != null)
			value = converter.toMetric(value);
		parameter.setValue(Double.valueOf(value));
		setResult(RESULT_OK, new Intent().putExtra("parameter", parameter));
		finish();
	}

	@Override
	public void onClickCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
