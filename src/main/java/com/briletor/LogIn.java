/*
 * Log-in screen. onClickLogIn shows the wait dialog and passes the typed name and password to
 * Parse's background log-in, with a LogInResultCallback that holds this activity.
 * onClickForgotPassword builds an e-mail field and a dialog whose Send button hands that field to
 * PasswordResetListener.
 */
package com.briletor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;

/**
 * Logs a user in with name and password, and asks for a password reset by e-mail.
 */
public class LogIn extends ActionBarActivity {
	/**
	 * Holds the activity itself, set in onCreate.
	 */
	Context context;
	ProgressDialog progressDialog;
	private EditText usernameField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_in);
		context = this;
		usernameField = (EditText) findViewById(R.id.log_in_username);
		passwordField = (EditText) findViewById(R.id.log_in_password);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.account_wait));
	}

	public void onClickLogIn(View v) {
		progressDialog.show();
		ParseUser.logInInBackground(usernameField.getText().toString(), passwordField.getText().toString(),
				new LogInResultCallback(this));
	}

	public void onClickForgotPassword(View v) {
		EditText emailField = new EditText(this);
		// The e-mail variation asks for a keyboard suited to addresses.
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint(R.string.account_email);
		// Cancel has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this)
			.setTitle(R.string.account_forgot_password)
			.setView(emailField)
			.setPositiveButton(R.string.send, new PasswordResetListener(this, emailField))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
}
