/*
 * Relays network provider callbacks to the owning WeatherDialog, the same way as the GPS listener.
 * The dialog tells the two apart only by instance, checking which of its listener objects was
 * passed to onProviderDisabled.
 */
package com.briletor.weather;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class NetworkLocationListener implements LocationListener {
    final WeatherDialog weatherDialog;

    NetworkLocationListener(WeatherDialog wd) {
        weatherDialog = wd;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        WeatherDialog.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        WeatherDialog.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        weatherDialog.onProviderDisabled(provider, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        weatherDialog.onLocationFound(location);
    }
}
