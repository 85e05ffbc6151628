// Stand-in for the Parse SDK's com.parse.SaveCallback: called on the main thread with null on success or
// the ParseException of the failure.
package com.parse;

public abstract class SaveCallback {
	public abstract void done(ParseException e);
}
