package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Edits the text of the extra "notes"; OK returns it under the same extra.
 */
public class EditNotes extends TextInputActivity {
	private EditText notesField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		notesField = (EditText) findViewById(R.id.notes_text);
		if (savedInstanceState == null)
			notesField.setText(getIntent().getStringExtra("notes"));
	}

	@Override
	protected Intent result() {
		return new Intent().putExtra("notes", notesField.getText().toString());
	}
}
