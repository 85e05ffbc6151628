package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Edits the text of the extra "notes"; OK returns it under the same extra.
 */
public class EditNotes extends ActionBarActivity {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_ok:
			setResult(RESULT_OK, new Intent().putExtra("notes", notesField.getText().toString()));
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
