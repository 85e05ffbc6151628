/*
 * Finishes a Parse sign-up attempt for the sign-up screen. It first dismisses the progress dialog
 * and re-enables the submit button. On success it returns RESULT_OK and closes the screen; on
 * failure it logs the error and shows a toast picked from the Parse error code.
 */
package com.briletor;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SignUpCallback;

class SignUpResultCallback extends SignUpCallback {
	
	final SignUp signUp;
	
	SignUpResultCallback(SignUp signUp) {
		super();
		this.signUp = signUp;
	}

    public void done(ParseException e) {
    	signUp.progressDialog.dismiss();
    	signUp.submitButton.setEnabled(true);
        if (e == null) {
            // Success!
        	signUp.setResult(Activity.RESULT_OK);
            signUp.finish();
        } else {
            Log.e("SIGNUP", "PARSE : " + e.getLocalizedMessage());
            // A taken username and a taken email each get their own message. Every other code
            // shows the generic failure text.
            switch (e.getCode()) {
            case ParseException.USERNAME_TAKEN:
            	Toast.makeText(signUp.context, R.string.username_taken, Toast.LENGTH_LONG).show();
            	break;
            case ParseException.EMAIL_TAKEN:
            	Toast.makeText(signUp.context, R.string.email_taken, Toast.LENGTH_LONG).show();
            	break;
            default:
            	Toast.makeText(signUp.context, R.string.sign_ko, Toast.LENGTH_LONG).show();

            }
        }
    }
}
