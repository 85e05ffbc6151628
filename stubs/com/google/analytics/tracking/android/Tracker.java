// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.Tracker: fields set on the
// tracker go into every later hit; each sent hit is recorded (getSentHits()) instead of sent.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		sentHits.add(hit);
	}

	/** Every hit sent so far, oldest first, with the tracker's fields merged in. */
	public List<Map<String, String>> getSentHits() {
		return sentHits;
	}
}
