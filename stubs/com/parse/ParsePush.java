// Stand-in for the Parse SDK's com.parse.ParsePush: a channel subscription is the channel added to the
// current installation's "channels" and the installation saved to the in-memory LocalParseStore.
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParsePush {
	public static void subscribeInBackground(String channel, SaveCallback callback) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		List<Object> channels = new ArrayList<Object>();
		if (installation.get("channels") instanceof List) channels.addAll((List<?>) installation.get("channels"));
		if (!channels.contains(channel)) channels.add(channel);
		installation.put("channels", channels);
		installation.saveInBackground(callback);
	}
}
