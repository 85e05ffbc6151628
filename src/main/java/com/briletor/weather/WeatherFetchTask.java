/*
 * Background job started by WeatherDialog once a location is known. It fetches the weather for
 * that location and sends its values to the dialog's messageHandler: temperature as 0, pressure as
 * 1, humidity as 2. It then looks up the elevation to correct the pressure. Finally it sends code
 * 0 (success) or 1 (error) to the weatherHandler.
 */
package com.briletor.weather;

import android.util.Log;

import com.briletor.data.JsonFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WeatherFetchTask implements Runnable {
    final WeatherDialog weatherDialog;

    WeatherFetchTask(WeatherDialog wd) {
        weatherDialog = wd;
    }

    @Override
    public void run() {
        try {
            // Null when the dialog holds no location; the task then ends without sending anything
            // to either handler.
            String url = weatherDialog.buildWeatherUrl();
            if (url != null) {
                // Fetch the JSON response from the URL (synchronously)
                try {
                    JSONObject json;
                    JSONObject weatherContainer;
                    double pressureQNH;

                    // Download
                    json = JsonFetcher.fetch(url);
                    // A null fetch result throws NullPointerException here, which the outer catch
                    // reports as code 1.
                    weatherContainer = json.getJSONObject("main");
                    // If we have information
                    if (weatherContainer != null) {

                        // Send the temperature and relative humidity
                        weatherDialog.messageHandler.sendMessage(
                                weatherDialog.messageHandler.obtainMessage(0, weatherContainer.getDouble("temp") - 273.15));
                        // What 2 means humidity on the dialog's own handler, unlike WeatherHandler
                        // where 2 means onLocationReady.
                        weatherDialog.messageHandler.sendMessage(
                                weatherDialog.messageHandler.obtainMessage(2, weatherContainer.getDouble("humidity")));

                        // Send the pressure
                        pressureQNH = weatherContainer.getDouble("pressure");
                        // The uncorrected pressure is sent first, so the dialog holds it even when
                        // the elevation step fails.
                        weatherDialog.messageHandler.sendMessage(
                                weatherDialog.messageHandler.obtainMessage(1, pressureQNH));

                        // Retrieve altitude and convert QNH to QNE
                        String elevation_url = weatherDialog.buildElevationUrl();
                        // Null if onStop cleared the dialog's location during the fetch; the
                        // pressure correction is then skipped.
                        if (elevation_url != null) {
                            Log.d("METEO DLG", elevation_url);
                            json = JsonFetcher.fetch(elevation_url);
                            String status = null;
                            if (json != null) {
                                status = json.optString("status");
                            }
                            // Any status other than "OK", or a missing one, keeps the uncorrected
                            // pressure and still ends in success.
                            if (status != null && status.equals("OK")) {
                                // Recuperation altitude et conversion QNE QNH
                                JSONArray resultsArray = json.getJSONArray("results");

                                Log.d("METEO DLG", "Recuperation altitude ok, conversion QNH en QNE");
                                // Standard-atmosphere barometric factor using only the first
                                // result: at 1000 m elevation, (1 − 6500/288000)^5.255 ≈ 0.887, so
                                // 1013.25 hPa becomes about 899 hPa, and 0 m leaves it unchanged.
                                pressureQNH = Math.pow(1.0 - 6.5 * resultsArray.getJSONObject(0).getDouble("elevation") / 288000.0, 5.255) * pressureQNH;
                                weatherDialog.messageHandler.sendMessage(
                                        weatherDialog.messageHandler.obtainMessage(1, pressureQNH));
                            } else {
                                Log.e("METEO DLG", "Erreur lors de la recuperation de l'altitude sur internet");
                            }
                        }
                        // Success is reported even when the elevation lookup failed or could not
                        // be asked; pressure then stays at the raw value. It is sent after all
                        // values, so on a shared looper the fields are set before onSuccess runs.
                        weatherDialog.weatherHandler.sendEmptyMessage(0);
                    } else {
                        Log.e("METEO DLG", "Erreur lors de la recuperation temperature/pression/humidite sur internet");
                        weatherDialog.weatherHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    if (e != null) {
                        Log.e("METEO DLG", "JSON : " + e.getMessage());
                    }
                    // A missing weather key, or an "OK" elevation reply without results, ends here
                    // as an error; values already sent, such as temperature, remain set in the
                    // dialog.
                    weatherDialog.weatherHandler.sendEmptyMessage(1);
                }
            }
        } catch (Exception e) {
            if (e != null) {
                Log.e("METEO DLG", "Exception : " + e.getMessage());
            }
            // Any other exception thrown during the fetches is reported as code 1 too.
            weatherDialog.weatherHandler.sendEmptyMessage(1);
        }
    }
}
