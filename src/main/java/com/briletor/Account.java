/*
 * Shows the current Parse user's name for editing, or a logged-out panel offering LogIn and
 * SignUp. onCreate wires the views and a name watcher, then loadUser fetches the stored account in
 * the background behind a wait dialog, with an AccountUserFetchCallback that receives this
 * activity. Saving sets the typed name on the current user, saves it in the background and then
 * fetches again through the same callback. A RESULT_OK from LogIn or SignUp runs loadUser again,
 * and validate enables Save from the usernameChanged flag.
 */
package com.briletor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * The logged-in user's account, whose name can be changed. With nobody logged in it offers LogIn
 * and SignUp.
 */
public class Account extends ActionBarActivity {
	EditText usernameField;
	/**
	 * Read by validate: the Save button is enabled only while this is true.
	 */
	boolean usernameChanged;
	ProgressDialog progressDialog;
	private Button saveButton;
	private View userPanel;
	private View loggedOutPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		usernameField = (EditText) findViewById(R.id.account_username);
		saveButton = (Button) findViewById(R.id.account_save);
		userPanel = findViewById(R.id.account_user);
		loggedOutPanel = findViewById(R.id.account_logged_out);
		// Shared by the initial fetch and the save; it is shown before each background call
		// starts.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.account_wait));
		usernameField.addTextChangedListener(new AccountNameWatcher(this));
		loadUser();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LogIn and SignUp answer RESULT_OK once a user is logged in.
		if (resultCode == RESULT_OK)
			loadUser();
	}

	/**
	 * With a logged-in user the stored account is fetched first, behind the wait dialog; with
	 * none, the panels switch straight to the logged-out view.
	 */
	private void loadUser() {
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			progressDialog.show();
			user.fetchInBackground(new AccountUserFetchCallback(this));
		} else
			refreshUserInfo();
	}

	/**
	 * Shows exactly one of the two panels, chosen by whether a current user exists, and fills the
	 * name field only when one does.
	 */
	void refreshUserInfo() {
		ParseUser user = ParseUser.getCurrentUser();
		userPanel.setVisibility(user != null ? View.VISIBLE : View.GONE);
		loggedOutPanel.setVisibility(user == null ? View.VISIBLE : View.GONE);
		if (user != null)
			usernameField.setText(user.getUsername());
	}

	void validate() {
		saveButton.setEnabled(usernameChanged);
	}

	/**
	 * The name is set locally before the save. On failure a toast is shown, but the refetch still
	 * runs either way.
	 */
	public void onClickSave(View v) {
		final ParseUser user = ParseUser.getCurrentUser();
		user.setUsername(usernameField.getText().toString());
		progressDialog.show();
		user.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e != null)
					Toast.makeText(Account.this, R.string.account_save_ko, Toast.LENGTH_LONG).show();
				// The stored account is fetched again: it shows the saved name, or drops a refused one.
				user.fetchInBackground(new AccountUserFetchCallback(Account.this));
			}
		});
	}

	/**
	 * Request code 0 is not checked in onActivityResult, where any RESULT_OK reloads the user.
	 */
	public void onClickLogIn(View v) {
		startActivityForResult(new Intent(this, LogIn.class), 0);
	}

	public void onClickSignUp(View v) {
		startActivityForResult(new Intent(this, SignUp.class), 0);
	}
}
