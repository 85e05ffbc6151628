package com.briletor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseUser;

/**
 * Creates an account from a user name, an e-mail and a password; the new user is then logged in.
 */
public class SignUp extends ActionBarActivity {
	Context context;
	ProgressDialog progressDialog;
	Button submitButton;
	private EditText usernameField;
	private EditText emailField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);
		context = this;
		usernameField = (EditText) findViewById(R.id.sign_up_username);
		emailField = (EditText) findViewById(R.id.sign_up_email);
		passwordField = (EditText) findViewById(R.id.sign_up_password);
		submitButton = (Button) findViewById(R.id.sign_up_submit);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.account_wait));
	}

	public void onClickSubmit(View v) {
		// Disabled until SignUpResultCallback answers, so a request is not sent twice.
		submitButton.setEnabled(false);
		progressDialog.show();
		ParseUser user = new ParseUser();
		user.setUsername(usernameField.getText().toString());
		user.setEmail(emailField.getText().toString());
		user.setPassword(passwordField.getText().toString());
		user.signUpInBackground(new SignUpResultCallback(this));
	}
}
