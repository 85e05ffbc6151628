// Stand-in for the Parse SDK's com.parse.ParseQuery: finds the rows of a class in the in-memory
// LocalParseStore by equal keys (an array key matches when it holds the value), at most limit rows
// (100 by default), with only the selected keys if selectKeys was called.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {
	private final String className;
	private final Map<String, Object> equal = new LinkedHashMap<String, Object>();
	private Collection<String> keys;
	private int limit = 100;

	private ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		equal.put(key, value);
		return this;
	}

	public ParseQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public ParseQuery<T> selectKeys(Collection<String> keys) {
		this.keys = new ArrayList<String>(keys);
		return this;
	}

	@SuppressWarnings("unchecked")
	public void findInBackground(final FindCallback<T> callback) {
		LocalParseStore.later(() -> {
			try {
				List<T> found = (List<T>) LocalParseStore.find(className, equal, keys, limit);
				callback.done(found, null);
			} catch (ParseException e) {
				callback.done(null, e);
			}
		});
	}
}
