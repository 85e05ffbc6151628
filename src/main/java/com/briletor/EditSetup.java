package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.briletor.data.vehicle.VehicleSetup;

/**
 * Edits the name and description of the VehicleSetup extra "setup", or of a new setup when there
 * is none; OK returns it under the same extra.
 */
public class EditSetup extends TextInputActivity {
	private VehicleSetup setup;
	private EditText nameField;
	private EditText descriptionField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		nameField = (EditText) findViewById(R.id.setup_name);
		descriptionField = (EditText) findViewById(R.id.setup_description);

		setup = (VehicleSetup) getIntent().getSerializableExtra("setup");
		if (setup == null) {
			setup = new VehicleSetup(getString(R.string.setup_edit_new), null, null);
		}
		if (savedInstanceState == null) {
			nameField.setText(setup.getName());
			descriptionField.setText(setup.getDescription());
		}
	}

	@Override
	protected Intent result() {
		setup.setName(nameField.getText().toString());
		setup.setDescription(descriptionField.getText().toString());
		return new Intent().putExtra("setup", setup);
	}
}
