// Stand-in for the Parse SDK's com.parse.ParseFile: bytes under a name, stored in the in-memory
// LocalParseStore when saved (the stored name gets a unique prefix). A row may hold it only once saved.
package com.parse;

public class ParseFile {
	private String name;
	private final byte[] data;
	private boolean dirty = true;

	public ParseFile(String name, byte[] data) {
		this.name = name;
		this.data = data.clone();
	}

	public String getName() {
		return name;
	}

	public boolean isDirty() {
		return dirty;
	}

	/** Once saved, the bytes are read back from the store. */
	public byte[] getData() throws ParseException {
		return dirty ? data.clone() : LocalParseStore.readFile(name);
	}

	public void saveInBackground(final SaveCallback callback) {
		LocalParseStore.later(() -> {
			ParseException error = null;
			try {
				if (dirty) name = LocalParseStore.saveFile(name, data);
				dirty = false;
			} catch (ParseException e) {
				error = e;
			}
			if (callback != null) callback.done(error);
		});
	}
}
