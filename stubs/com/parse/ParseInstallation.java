// Stand-in for the Parse SDK's com.parse.ParseInstallation: this device's row (class _Installation),
// one per process; saved to the in-memory LocalParseStore like any ParseObject.
package com.parse;

import java.util.UUID;

public class ParseInstallation extends ParseObject {
	static ParseInstallation current;

	ParseInstallation() {
		super("_Installation");
	}

	public static ParseInstallation getCurrentInstallation() {
		if (current == null) {
			current = new ParseInstallation();
			current.put("installationId", UUID.randomUUID().toString());
			current.put("deviceType", "android");
		}
		return current;
	}
}
