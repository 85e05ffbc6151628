/*
 * Turns numeric codes into WeatherListener calls: 0 success, 1 error, 2 location ready, 3 cancel;
 * any other code calls nothing.
 */
package com.briletor.weather;

import android.os.Handler;
import android.os.Message;

public class WeatherHandler extends Handler {
    private WeatherListener listener;

    public WeatherHandler(WeatherListener weatherListener) {
        // The no-argument Handler binds to the creating thread's Looper, so listener calls run on
        // that thread, and a thread with no Looper cannot build this.
        super();
        listener = weatherListener;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                listener.onSuccess();
                break;
            case 1:
                listener.onError();
                break;
            case 2:
                listener.onLocationReady();
                break;
            case 3:
                listener.onCancel();
                break;
        }
        super.handleMessage(message);
    }
}
