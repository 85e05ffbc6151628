/*
 * Keeps the account screen's usernameChanged flag in step with the username field as the user
 * types, by comparing the field with the current Parse user's name, then asks the screen to
 * revalidate.
 */
package com.briletor;

import android.text.Editable;
import android.text.TextWatcher;

import com.parse.ParseUser;

class AccountNameWatcher implements TextWatcher {
	
	final Account account;

	AccountNameWatcher(Account account) {
		this.account = account;
	}

	public void afterTextChanged(Editable editable) {
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	/**
	 * The whole field text is compared, not just the edited span. A null text counts as a change,
	 * and validate() runs after every edit.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		ParseUser user = ParseUser.getCurrentUser();
        Editable username = account.usernameField.getText();
        
        if (username != null) {
	        if (!username.toString().equals(user.getUsername()))
	        	account.usernameChanged = true;
	        else account.usernameChanged = false;
        }
        else account.usernameChanged = true;
        
        account.validate();
	}
	
}
