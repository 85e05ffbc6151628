/*
 * Runs when a Parse user fetch for the account screen completes. It refreshes the shown user info
 * and dismisses the progress dialog. The exception is never inspected, so a failed fetch takes the
 * same path.
 */
package com.briletor;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

// Receive the user information
class AccountUserFetchCallback extends GetCallback {
	
	final Account account;

	AccountUserFetchCallback(Account account) {
		super();
		this.account = account;
	}
	
	public void done(ParseObject object, ParseException e) {
		onUserFetched((ParseUser) object, e);
	}

	public void onUserFetched(ParseUser user, ParseException e) {
		account.refreshUserInfo();
        account.progressDialog.dismiss();
	}
    
}
