package com.briletor;

import com.parse.ParsePush;

/**
 * Subscribes this installation to the News channel when the app starts.
 */
public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ParsePush.subscribeInBackground("News", new NewsSubscribeCallback(this));
	}
}
