package com.briletor;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the text editors: an OK item that returns result(), and up that leaves unchanged.
 */
public abstract class TextInputActivity extends ActionBarActivity {
	/** The extras OK returns. */
	protected abstract Intent result();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_ok:
			setResult(RESULT_OK, result());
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
