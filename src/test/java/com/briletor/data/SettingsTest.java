/*
 * Checks the settings screen and the classes that read its values. The Parameters preference
 * activity writes into AppStorage's shared preferences, and ParametersManager, UnitsManager and
 * LiveSpeedTracker read those values back. Other tests fix the correction factors of the power
 * norms and the rule for when stored weather is stale. Tests that call storage() start from reset
 * process singletons.
 */
package com.briletor.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.briletor.Parameters;
import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.SpecificCalibration;
import com.briletor.data.ParametersManager.ECorrection;
import com.briletor.data.vehicle.BasicVehicleSheet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.briletor.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppStorage storage() throws Exception {
		TestSupport.reset();
		return AppStorage.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsScreenSetsUnitsAndTheThresholdLiveSpeedTrackerUses() throws Exception {
		AppStorage storage = storage();
		// Building with setup() gives the preference activity its screen and adapter.
		Parameters screen = Robolectric.buildActivity(Parameters.class).setup().get();
		PreferenceScreen root = screen.getPreferenceScreen();
		((ListPreference) screen.findPreference("unit_speed")).setValue("MPH");
		((ListPreference) screen.findPreference("unit_distance")).setValue("FOOT");
		// The user opens the threshold's dialog, types 1.5 and presses OK.
		EditTextPreference threshold = (EditTextPreference) screen.findPreference("ParamStartThreshold");
		// Finds the threshold's position in the root adapter and clicks it there, as a user tap
		// would, which opens its edit dialog.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++)
			if (root.getRootAdapter().getItem(i) == threshold)
				root.onItemClick(null, null, i, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		threshold.getEditText().setText("1.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK handler writes the preference; idling runs anything it posted before the reads
		// below.
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences prefs = storage.getPrefs();
		assertEquals(1.5, ParametersManager.getInstance(prefs).getStartThreshold(), 0);
		LiveSpeedTracker tracker = new LiveSpeedTracker(null,
				(SensorManager) screen.getSystemService(android.content.Context.SENSOR_SERVICE), 0);
		assertTrue(tracker.startCalibration(new SpecificCalibration(null, null, 0),
				new BasicVehicleSheet(), storage));
		// Read by reflection to show that startCalibration copied the stored 1.5 into the tracker.
		Field field = LiveSpeedTracker.class.getDeclaredField("startThreshold");
		field.setAccessible(true);
		assertEquals(1.5, field.getDouble(tracker), 0);

		UnitsManager units = UnitsManager.getInstance(prefs);
		assertEquals(UnitsManager.ESpeed.MPH, units.getUnit("unit_speed").getUnitEnum());
		// 100 km/h divided by 1.609344 is 62.137, shown to one decimal.
		assertEquals("62.1 mph", units.formatValueWithUnit("unit_speed", 100));
		assertEquals(160.9344, units.getUnit("unit_speed").toMetric(100), 1e-9);
		assertEquals("1/4 mile", UnitsManager.getThirdDistanceLabel(screen.getResources()));
		// The third distance in feet mode is 1320 ft, or 402.336 m.
		assertEquals(402.336, UnitsManager.getDistances(UnitsManager.EDistance.FOOT)[2], 1e-9);
		// The target is 60 mph, which is 96.56064 km/h.
		assertEquals(96.56064, UnitsManager.getAccelTargetSpeed(UnitsManager.ESpeed.MPH), 1e-9);
	}

	@Test
	public void correctionFactorsAreOneAtEachNormsReference() {
		// DIN's reference air is 20 °C and 1013 hPa; the other norms use 25 °C and 990 hPa, both
		// with zero humidity.
		WeatherConditions din = new WeatherConditions(20, 1013, 0, 0, true);
		WeatherConditions iso = new WeatherConditions(25, 990, 0, 0, true);
		assertEquals(1.0, ECorrection.DIN_70020.getFactor(din), 1e-9);
		for (ECorrection norm : new ECorrection[] { ECorrection.SAE_J1349, ECorrection.EEC_80_1269,
				ECorrection.ISO_1585, ECorrection.JIS_D1001 }) {
			assertEquals(1.0, norm.getFactor(iso), 1e-9);
			// Damp air has less oxygen: the factor rises.
			assertTrue(norm.getFactor(new WeatherConditions(25, 990, 80, 0, true)) > 1.02);
		}
		// Hot, thin air: DIN gives (1013 / 900) * sqrt(308.15 / 293.15).
		assertEquals(1.15399, ECorrection.DIN_70020.getFactor(new WeatherConditions(35, 900, 50, 0, true)), 1e-5);
	}

	@Test
	public void weatherIsNeededUntilStoredAndAgainWhenOld() throws Exception {
		SharedPreferences prefs = storage().getPrefs();
		ParametersManager parameters = ParametersManager.getInstance(prefs);
		// Fresh preferences hold no weather, so an update is needed.
		assertTrue(parameters.isWeatherUpdateNeeded());
		parameters.setWeather(12.5, 980.2, 65);
		assertFalse(parameters.isWeatherUpdateNeeded());
		WeatherConditions weather = parameters.getWeatherConditions();
		assertEquals(980.2, weather.getPressure(), 1e-9);
		assertTrue(weather.isAvailable());
		parameters.setWeatherAvailable(false);
		assertFalse(parameters.getWeatherConditions().isAvailable());
		// Backdates the stored timestamp to one second past WEATHER_MAX_AGE, so the weather counts
		// as stale again.
		prefs.edit().putLong("ParamWeatherTimestamp",
				System.currentTimeMillis() - ParametersManager.WEATHER_MAX_AGE - 1000).commit();
		assertTrue(parameters.isWeatherUpdateNeeded());
	}

	@Test
	public void blankTypedValuesReadAsTheirDefaults() throws Exception {
		SharedPreferences prefs = storage().getPrefs();
		Parameters screen = Robolectric.buildActivity(Parameters.class).setup().get();
		// What OK stores when the user cleared the field.
		((EditTextPreference) screen.findPreference("ParamTemperature")).setText("");
		((EditTextPreference) screen.findPreference("ParamStartThreshold")).setText("");
		// Clearing the field stores an empty string, not a missing key.
		assertEquals("", prefs.getString("ParamTemperature", null));
		ParametersManager parameters = ParametersManager.getInstance(prefs);
		// The getters fall back to the defaults for the empty strings instead of failing on them.
		assertEquals(ParametersManager.DEFAULT_TEMPERATURE, parameters.getWeatherConditions().getTemperature(), 0);
		assertEquals(ParametersManager.DEFAULT_START_THRESHOLD, parameters.getStartThreshold(), 0);
	}
}
