/*
 * Callbacks WeatherHandler fires for fetch success, fetch error, no usable location provider, and
 * user cancel.
 */
package com.briletor.weather;

public interface WeatherListener {
    void onSuccess();
    void onError();
    void onLocationReady();
    void onCancel();
}
