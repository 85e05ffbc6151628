package com.briletor.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briletor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress dialog that waits for the first location from the network or GPS provider, then fetches
 * weather on a background thread. Values come back through messageHandler and the outcome through
 * weatherHandler.
 */
public class WeatherDialog extends ProgressDialog
        implements DialogInterface.OnClickListener, Handler.Callback {
    private LocationManager locationManager;                    // Location manager
    private LocationListener gpsListener, networkListener;      // Listeners for location
    // pendingListeners are listeners who can not be setup as location updates listeners
    private List<LocationListener> pendingListeners;            // Listeners on hold (providers not activated)
    private Location lastLocation;                              // Last fetched location
    private Thread fetchThread;                                 // Weather fetch thread (internet task)
    protected Handler messageHandler;                           // Main message handler
    protected WeatherHandler weatherHandler;                    // Callback message handler
    protected double temperature;                               // Temperature in °C
    protected double pressure;                                  // Pressure in hPa QNE
    protected double humidity;                                  // Relative humidity (%)

    // The next constructor instantiates and configures the progress dialog
    public WeatherDialog(WeatherHandler wheaterHandler,
                         LocationManager locationManager, Context context) {
        super(context);

        this.weatherHandler = wheaterHandler;
        this.locationManager = locationManager;
        lastLocation = null;
        fetchThread = null;
        // Created on the constructing thread, so values posted by the fetch thread are stored on
        // that thread.
        messageHandler = new Handler(this);

        // Capacity 2: at most one entry for each provider listener in the usual case.
        pendingListeners = new ArrayList<>(2);
        gpsListener = new GpsLocationListener(this);
        networkListener = new NetworkLocationListener(this);

        // Back cannot dismiss the dialog. The positive button, labelled Cancel, is the only user
        // exit.
        setCancelable(false);
        setIndeterminate(true);
        setTitle(context.getText(R.string.dlg_weather_retrieving_title));
        setMessage(context.getText(R.string.dlg_weather_retrieving));
        setButton(BUTTON_POSITIVE, context.getText(R.string.cancel), this);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Zero minimum time and distance means any fix is delivered at once; the first fix
            // ends all listening.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        }
        catch (IllegalArgumentException e) {
            // There is no network provider, use pending list
            pendingListeners.add(networkListener);
        }
        try {
            // Listen to the GPS provider for location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        }
        catch (IllegalArgumentException e) {
            // There is no GPS provider, use pending list
            pendingListeners.add(gpsListener);
        }

        // When the two providers are not available, ask the user to activate them
        // If they are activated, the dialog will remain until we get a location
        if (pendingListeners.contains(networkListener) && pendingListeners.contains(gpsListener)) {
            // Neither provider could be registered, so the listener is asked to get the user to
            // enable one.
            weatherHandler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlisten all location providers
        if (fetchThread == null && lastLocation == null) {
            // No location received yet, so the listeners are still registered
            locationManager.removeUpdates(networkListener);
            // Both listeners are removed even if one was never registered; removing an
            // unregistered listener has no effect.
            locationManager.removeUpdates(gpsListener);
        }
        // Reset so the next show requests a fresh location and starts a new fetch.
        lastLocation = null;
        fetchThread = null;
        pendingListeners.clear();
    }

    /**
     * Null until a location is known. Coordinates are inserted as plain decimal strings.
     */
    protected String buildWeatherUrl() {
        if (lastLocation != null) {
            return "http://api.openweathermap.org/data/2.5/weather?lat=" +
                    String.valueOf(lastLocation.getLatitude()) + "&lon=" +
                    String.valueOf(lastLocation.getLongitude()) +
                    "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
        }
        else {
            return null;
        }
    }

    /**
     * Same rule as the weather URL: null without a location.
     */
    protected String buildElevationUrl() {
        if (lastLocation != null) {
            return "http://maps.googleapis.com/maps/api/elevation/json?locations=" +
                    Double.toString(lastLocation.getLatitude()) + "," +
                    Double.toString(lastLocation.getLongitude()) + "&sensor=false";
        }
        else {
            return null;
        }
    }

    public void onLocationFound(Location l)
    {
        // Stop listening to updates
        locationManager.removeUpdates(networkListener);
        // Both listeners are removed even though only one delivered this fix.
        locationManager.removeUpdates(gpsListener);
        // Send the request to the weather provider
        if (lastLocation == null) {
            // Only the first fix starts a fetch. A fix from the other provider that is already
            // queued is ignored.
            lastLocation = l;
            fetchThread = new Thread(new WeatherFetchTask(this));
            fetchThread.start();
        }
    }

    /**
     * The same listener can be added more than once if its provider is disabled repeatedly.
     * contains() is not affected by duplicates.
     */
    public void onProviderDisabled(String provider, LocationListener listener) {
        // Add the listener to the pending list
        pendingListeners.add(listener);
        // Remove updates on that provider
        locationManager.removeUpdates(listener);

        // When both providers are not available, ask the user
        // to activate them - once they are activated, the dialog
        // remains shown until we get information from the App
        if (pendingListeners.contains(networkListener) && pendingListeners.contains(gpsListener)) {
            weatherHandler.sendEmptyMessage(2);
        }
    }

    /**
     * A provider enabled later is not registered again with the location manager.
     */
    public static void onProviderEnabled(String provider) {
    }

    /**
     * Every status value falls through to the same break, so status changes have no effect.
     */
    public static void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
            case LocationProvider.AVAILABLE:
            default:
                break;
        }
    }

    public double getTemperature() {
        return temperature;
    }

    public double getPressure() {
        return pressure;
    }

    public double getHumidity() {
        return humidity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reports cancellation as message 3 through weatherHandler.
        weatherHandler.sendEmptyMessage(3);
    }

    @Override
    public boolean handleMessage(Message message) {
        // These codes differ from WeatherHandler's: 0 temperature, 1 pressure, 2 humidity.
        // Pressure can arrive twice, and the corrected value replaces the raw one.
        switch (message.what) {
            case 0:
                // obj holds a boxed Double; the cast unboxes it.
                temperature = (double)message.obj;
                break;
            case 1:
                pressure = (double)message.obj;
                break;
            case 2:
                humidity = (double) message.obj;
                break;
            default:
                // Error
                Log.e("METEO DLG", "Unknown msg : " + message.what);
                break;
        }
        return true;
    }
}
