// Stand-in for the Parse SDK's com.parse.ParseObject: a row of a class, kept locally until it is saved
// to the in-memory LocalParseStore (which gives it its objectId). Only the members the app calls.
package com.parse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ParseObject {
	final String className;
	String objectId;
	ParseACL acl;
	final Map<String, Object> data = new HashMap<String, Object>();

	public ParseObject(String className) {
		this.className = className;
	}

	public static ParseObject create(String className) {
		if ("_User".equals(className)) return new ParseUser();
		if ("_Installation".equals(className)) return new ParseInstallation();
		return new ParseObject(className);
	}

	public String getClassName() {
		return className;
	}

	/** Null until the object is saved. */
	public String getObjectId() {
		return objectId;
	}

	/** JSONObject.NULL is kept as null. */
	public void put(String key, Object value) {
		data.put(key, value == JSONObject.NULL ? null : value);
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		Object value = data.get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = data.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public JSONObject getJSONObject(String key) {
		Object value = data.get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public ParseFile getParseFile(String key) {
		Object value = data.get(key);
		return value instanceof ParseFile ? (ParseFile) value : null;
	}

	public void setACL(ParseACL acl) {
		this.acl = acl;
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	/** Objects this one points to that were never saved are saved first. */
	public void saveInBackground(final SaveCallback callback) {
		LocalParseStore.later(() -> {
			ParseException error = null;
			try {
				LocalParseStore.save(this);
			} catch (ParseException e) {
				error = e;
			}
			if (callback != null) callback.done(error);
		});
	}

	/** Replaces this object's keys with the stored row's. */
	@SuppressWarnings("unchecked")
	public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
		LocalParseStore.later(() -> {
			try {
				LocalParseStore.fetch(this);
				callback.done((T) this, null);
			} catch (ParseException e) {
				callback.done(null, e);
			}
		});
	}
}
