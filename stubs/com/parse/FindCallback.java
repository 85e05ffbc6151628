// Stand-in for the Parse SDK's com.parse.FindCallback: called on the main thread with the objects a
// query found, or with the ParseException of the failure.
package com.parse;

import java.util.List;

public abstract class FindCallback<T extends ParseObject> {
	public abstract void done(List<T> objects, ParseException e);
}
