// Stand-in for the Parse SDK's com.parse.LogInCallback: called on the main thread with the logged-in
// user, or with null and the ParseException of the failure.
package com.parse;

public abstract class LogInCallback {
	public abstract void done(ParseUser user, ParseException e);
}
