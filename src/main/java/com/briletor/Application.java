package com.briletor;

import com.parse.Parse;
import com.parse.ParsePush;

/**
 * Starts Parse for the whole app and subscribes this installation to the News channel.
 */
public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		ParsePush.subscribeInBackground("News", new NewsSubscribeCallback(this));
	}
}
