// Stand-in for the Parse SDK's com.parse.SignUpCallback: called on the main thread with null on success or
// the ParseException of the failure.
package com.parse;

public abstract class SignUpCallback {
	public abstract void done(ParseException e);
}
