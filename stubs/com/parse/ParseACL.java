// Stand-in for the Parse SDK's com.parse.ParseACL: who may read and write a row; the in-memory
// LocalParseStore hides rows a user may not read and refuses updates a user may not write.
package com.parse;

import java.util.HashSet;
import java.util.Set;

public class ParseACL {
	private boolean publicRead;
	private boolean publicWrite;
	private final Set<String> readers = new HashSet<String>();
	private final Set<String> writers = new HashSet<String>();

	public ParseACL() {
	}

	/** The owner, a saved user, may read and write. */
	public ParseACL(ParseUser owner) {
		if (owner.getObjectId() == null) throw new IllegalArgumentException("An unsaved user can't be given access");
		readers.add(owner.getObjectId());
		writers.add(owner.getObjectId());
	}

	public void setPublicReadAccess(boolean allowed) {
		publicRead = allowed;
	}

	public void setPublicWriteAccess(boolean allowed) {
		publicWrite = allowed;
	}

	boolean canRead(ParseUser user) {
		return publicRead || (user != null && readers.contains(user.getObjectId()));
	}

	boolean canWrite(ParseUser user) {
		return publicWrite || (user != null && writers.contains(user.getObjectId()));
	}

	ParseACL copy() {
		ParseACL copy = new ParseACL();
		copy.publicRead = publicRead;
		copy.publicWrite = publicWrite;
		copy.readers.addAll(readers);
		copy.writers.addAll(writers);
		return copy;
	}
}
