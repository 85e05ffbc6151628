/*
 * Logs the result of saving a subscription to the News push channel: a debug line on success, or
 * an error line with the Parse error code and message on failure.
 */
package com.briletor;

import android.util.Log;

import com.parse.ParseException;
import com.parse.SaveCallback;

class NewsSubscribeCallback extends SaveCallback {
	
	final Application application;

	NewsSubscribeCallback(Application application) {
		super();
		this.application = application;
	}

	public void done(ParseException e) {
        if (e == null) Log.d("PARSE_PUSH", "Successfully subscribed to the News channel.");
        else Log.e("PARSE_PUSH", "Failed to subscribe to the News channel " + "(" + e.getCode() + ")" + " : "+ e.getLocalizedMessage());
	}
    
}
