// Stand-in for the Parse SDK's com.parse.GetCallback: called on the main thread with the fetched
// object, or with the ParseException of the failure.
package com.parse;

public abstract class GetCallback<T extends ParseObject> {
	public abstract void done(T object, ParseException e);
}
