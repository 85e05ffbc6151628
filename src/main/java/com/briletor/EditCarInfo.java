/*
 * Car details form. onCreate fills the four fields from the incoming extras on first creation
 * only, so text restored after recreation is left alone. result packs the four fields back into a
 * new intent.
 */
package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Edits the extras vehicle_name, vehicle_make, vehicle_model and vehicle_year (an Integer, null
 * when blank); OK returns them under the same names.
 */
public class EditCarInfo extends TextInputActivity {
	private EditText nameField;
	private EditText makeField;
	private EditText modelField;
	private EditText yearField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		nameField = (EditText) findViewById(R.id.car_name);
		makeField = (EditText) findViewById(R.id.car_make);
		modelField = (EditText) findViewById(R.id.car_model);
		yearField = (EditText) findViewById(R.id.car_year);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// Read as Serializable because the year may be an Integer or absent; null leaves the
			// field empty.
			Object year = intent.getSerializableExtra("vehicle_year");
			nameField.setText(intent.getStringExtra("vehicle_name"));
			makeField.setText(intent.getStringExtra("vehicle_make"));
			modelField.setText(intent.getStringExtra("vehicle_model"));
			yearField.setText(year != null ? year.toString() : null);
		}
	}

	@Override
	protected Intent result() {
		Integer year = null;
		try {
			// Any text that is not a plain integer throws and leaves year null, for example "19x5"
			// or " 2010" with a leading space.
			year = Integer.valueOf(yearField.getText().toString());
		} catch (NumberFormatException e) {
			// A blank year stays unknown.
		}
		Intent data = new Intent();
		data.putExtra("vehicle_name", nameField.getText().toString());
		data.putExtra("vehicle_make", makeField.getText().toString());
		data.putExtra("vehicle_model", modelField.getText().toString());
		// Stored as a Serializable Integer, which may be null.
		data.putExtra("vehicle_year", year);
		return data;
	}
}
