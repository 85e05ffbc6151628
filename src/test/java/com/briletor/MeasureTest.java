/*
 * Exercises the main measuring screen under Robolectric, from the licence dialog through setup
 * dialogs, mode switching, menus, measured runs and weather fetching. Each test resets shared
 * state, may save vehicle sheets in the app folder first, then calls start, which builds Measure
 * and plays the licence checker's allowed answer before idling. Runs are simulated by feeding
 * accelerometer events through TestSupport. Dialogs are found by their text among the shown
 * dialogs owned by the screen. Started intents are drained so that each check sees only the newest
 * one.
 */
package com.briletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briletor.data.AppStorage;
import com.briletor.data.ParametersManager;
import com.briletor.data.UnitsManager;
import com.briletor.data.result.APowerResultSheet;
import com.briletor.data.result.ResultSheetMgr;
import com.briletor.data.vehicle.BasicVehicleSheet;
import com.briletor.data.vehicle.ExpertVehicleSheet;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleSheetMgr;
import com.briletor.stubs.WeatherServer;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The external app folder that setup fills, for example with the Exports folder checked after
	 * the first start.
	 */
	private final File appDir = new File(Environment.getExternalStorageDirectory(), "BrileTor");
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		prefs = AppStorage.getInstance(app).getPrefs();
	}

	/** Measure behind the licence, as the licence checker's allowed answer sets it up. */
	private Measure start() {
		// The allowed answer is given only after the activity is fully set up, because the
		// screen's content (such as the dashboard) appears behind the licence.
		Measure measure = Robolectric.buildActivity(Measure.class).setup().get();
		TestSupport.accelerometer(measure);
		measure.licenseCallback.allow(0);
		TestSupport.idle();
		return measure;
	}

	/** Vehicles saved in the app folder before the start; the last one is the current one. */
	private IVehicleSheet[] vehicles(IVehicleSheet... sheets) {
		TestSupport.appDir();
		for (IVehicleSheet sheet : sheets) {
			// Names each sheet after its type, and selects each sheet after saving it, so the last
			// argument ends up as the current vehicle.
			sheet.setName(sheet.getType().name());
			VehicleSheetMgr.getInstance(app).save(sheet);
			VehicleSheetMgr.getInstance(app).selectSheet(sheet.getUniqueId());
		}
		return sheets;
	}

	/** The showing dialog of this screen whose message or title is the given text. */
	private static AlertDialog dialog(Measure measure, int text) {
		String wanted = measure.getString(text);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			// A dialog's context may wrap the activity, for example in a themed wrapper, so base
			// contexts are unwrapped until the activity or a non-wrapper is reached.
			while (owner != measure && owner instanceof ContextWrapper) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			// String.valueOf turns a missing message or title into "null" rather than failing. The
			// first showing match wins, and the method returns null when none matches.
			if (dialog.isShowing() && owner == measure && dialog instanceof AlertDialog
					&& (wanted.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))
					|| wanted.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** A tap on a dialog button; the dialog hands it to its listener through the main thread. */
	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Idling runs what the click posted to the main thread, so the listener's effects are
		// visible when this returns.
		TestSupport.idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The intent of the activity this screen started last; the older ones are forgotten. */
	private static Intent started(Measure measure) {
		Intent last = shadowOf(measure).getNextStartedActivity();
		// Drains the rest of the queue, so the next call sees only intents started after this
		// point.
		while (shadowOf(measure).getNextStartedActivity() != null) {
		}
		return last;
	}

	private static int shownResource(Measure measure, int id) {
		// Compares drawables by the resource they were created from, which distinguishes the on
		// and off icons of a mode.
		return shadowOf(((ImageView) measure.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A still second, then a run at a constant 5 m/s2 until the tracker stops it past 1 km. */
	private static void run(Measure measure) {
		measure.findViewById(R.id.btn_startstop).performClick();
		// 100 events are one still second at g on y. The 2100 events at -5 on z that follow last
		// 21 s, and 1 km is reached at 20 s.
		TestSupport.feed(measure, 100, 0, 9.81f, 0);
		TestSupport.feed(measure, 2100, 0, 9.81f, -5f);
	}

	private static File[] results(IVehicleSheet sheet) {
		// Every file in the sheet folder except the vehicle sheet itself is a saved result.
		return new File(AppStorage.getInstance(null).getSheetDir(sheet)).listFiles(
				(dir, name) -> !name.equals("vehicle_sheet"));
	}

	@Test
	public void licenceRefusedShowsDialogWhoseButtonsBuyRetryAndUninstall() {
		// Without start, no allowed answer is given, so the refusal dialog shows.
		Measure measure = Robolectric.buildActivity(Measure.class).setup().get();
		AlertDialog dialog = dialog(measure, R.string.license_nok);
		assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Uninstall", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// No dashboard yet: the screen's content is set only once the licence is allowed.
		assertNull(measure.findViewById(R.id.dashboard));

		// Retry checks again: the stand-in refuses again and the dialog comes back.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		// The extra idle lets the second check's refusal reopen the dialog before isShowing is
		// asserted.
		TestSupport.idle();
		assertTrue(dialog.isShowing());

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent buy = started(measure);
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("market://details?id=com.briletor", buy.getDataString());

		// The Buy click closed the dialog, so it is shown again before the Uninstall button is
		// tried.
		dialog.show();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		Intent uninstall = started(measure);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.briletor", uninstall.getDataString());
	}

	@Test
	public void setupUnpacksExampleAndShowsItsDialogs() {
		Measure measure = start();
		assertNotNull(measure.findViewById(R.id.dashboard));
		assertTrue(new File(appDir, "Exports").isDirectory());
		// A fresh setup unpacks exactly one example vehicle.
		assertEquals(1, VehicleSheetMgr.getInstance(app).getSheets().size());
		assertNotNull(dialog(measure, R.string.warning_text));

		Dialog survey = null;
		// The survey dialog is found by its source group view rather than by a text, keeping the
		// last showing one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.group_source_survey) != null) {
				survey = dialog;
			}
		}
		View send = ((AlertDialog) survey).getButton(DialogInterface.BUTTON_POSITIVE);
		// Send stays disabled until a source is chosen, and choosing Friend enables it.
		assertFalse(send.isEnabled());
		survey.findViewById(R.id.btn_source_survey_friend).performClick();
		assertTrue(send.isEnabled());
		send.performClick();
		TestSupport.idle();
		List<Map<String, String>> hits = EasyTracker.getInstance(app).getSentHits();
		// The last hit sent to analytics carries the chosen source in its first custom dimension.
		assertEquals("Friend", hits.get(hits.size() - 1).get("&cd1"));

		// The neutral answer on the test advice is the choice the second start relies on: the
		// advice does not come back.
		click(dialog(measure, R.string.test_advice), DialogInterface.BUTTON_NEUTRAL);

		// No calibration file: OK opens the calibration screen through its intent action.
		click(dialog(measure, R.string.dlg_calibration_needed_msg), DialogInterface.BUTTON_POSITIVE);
		// The calibration screen is started for a result, and the package manager must resolve its
		// implicit intent to Calibrate.
		Intent calibration = shadowOf(measure).getNextStartedActivityForResult().intent;
		assertEquals(Calibrate.class.getName(),
				app.getPackageManager().resolveActivity(calibration, 0).activityInfo.name);

		// The next start asks neither the survey nor the test advice again.
		Measure again = start();
		// The second start shares the stored preferences. The survey flag was cleared by sending,
		// but the calibration prompt returns because no calibration was saved.
		assertNull(dialog(again, R.string.test_advice));
		assertFalse(AppStorage.getInstance(app).isSourceSurvey());
		assertNotNull(dialog(again, R.string.dlg_calibration_needed_msg));
	}

	@Test
	public void modeSwitchIsStoredAndRefusedForBasicVehicle() {
		IVehicleSheet[] sheets = vehicles(new BasicVehicleSheet(), new ExpertVehicleSheet());
		// Turning location off keeps power mode from asking for a position when it is chosen.
		prefs.edit().putBoolean("ParamLocation", false).commit();
		Measure measure = start();
		assertEquals(R.drawable.ic_btn_mode_timed_run_on, shownResource(measure, R.id.ic_btn_mode_timed_run));

		measure.findViewById(R.id.bg_mode_power).performClick();
		assertEquals(R.drawable.ic_btn_mode_power_on, shownResource(measure, R.id.ic_btn_mode_power));
		assertEquals(R.drawable.ic_btn_mode_timed_run_off, shownResource(measure, R.id.ic_btn_mode_timed_run));
		// selected_mode is true for timed run and false for power, as the checks later in this
		// test and the power test rely on.
		assertFalse(prefs.getBoolean("selected_mode", true));
		AlertDialog advice = dialog(measure, R.string.dyno_advice);
		click(advice, DialogInterface.BUTTON_POSITIVE);
		// The advice's positive button opens the tutorial address from resources.
		assertEquals(measure.getString(R.string.dyno_tuto_url), started(measure).getDataString());
		advice.show();
		click(advice, DialogInterface.BUTTON_NEUTRAL);

		// The next start restores power mode, without the advice.
		Measure again = start();
		assertEquals(R.drawable.ic_btn_mode_power_on, shownResource(again, R.id.ic_btn_mode_power));
		assertNull(dialog(again, R.string.dyno_advice));

		// Choosing the BASIC vehicle in the selector makes it current and falls back to timed run;
		// power is refused for it.
		String[] ids = VehicleSheetMgr.getInstance(app).getSheetIds();
		// The selector lists sheets in getSheetIds order, which need not match save order, so the
		// BASIC sheet's index is looked up.
		int basic = ids[0].equals(sheets[0].getUniqueId()) ? 0 : 1;
		again.onNavigationItemSelected(basic, 0);
		assertEquals(sheets[0].getUniqueId(), VehicleSheetMgr.getInstance(app).getCurrentSheet().getUniqueId());
		assertEquals(measure.getString(R.string.power_mode_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_btn_mode_timed_run_on, shownResource(again, R.id.ic_btn_mode_timed_run));
		ShadowToast.reset();
		// Timed run, then power: the power click is refused with a toast, and selected_mode stays
		// true.
		again.findViewById(R.id.bg_mode_timed_run).performClick();
		again.findViewById(R.id.bg_mode_power).performClick();
		assertEquals(measure.getString(R.string.power_mode_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("selected_mode", false));
	}

	@Test
	public void withoutVehicleTitleSaysSoAndStartAsksForOne() {
		// The folder exists but holds no vehicle sheet, so no vehicle is current and Start asks
		// for one.
		new File(appDir, "Exports").mkdirs();
		Measure measure = start();
		assertEquals(measure.getString(R.string.no_vehicle), measure.getSupportActionBar().getTitle());
		measure.findViewById(R.id.btn_startstop).performClick();
		assertNotNull(dialog(measure, R.string.no_sheet_selected));
	}

	@Test
	public void optionsMenuOpensEachScreen() {
		vehicles(new ExpertVehicleSheet());
		Measure measure = start();
		// A class expects an explicit component for that screen. A string expects the data address
		// of a browser intent.
		Object[][] items = {
				{ R.id.menu_item_results, Results.class }, { R.id.menu_item_edit, VehicleInfo.class },
				{ R.id.menu_item_vehicles, Vehicles.class }, { R.id.menu_item_settings, Parameters.class },
				{ R.id.menu_item_login, Account.class },
				{ R.id.menu_item_guide, measure.getString(R.string.guide_url) },
				{ R.id.menu_item_facebook, measure.getString(R.string.facebook_url) } };
		for (Object[] item : items) {
			shadowOf(measure).clickMenuItem((Integer) item[0]);
			Intent intent = started(measure);
			if (item[1] instanceof Class) {
				assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
			} else {
				assertEquals(item[1], intent.getDataString());
			}
		}
	}

	@Test
	public void timedRunShowsComputedTimesAndAcceptSavesIt() {
		IVehicleSheet sheet = vehicles(new BasicVehicleSheet())[0];
		Measure measure = start();
		run(measure);
		AlertDialog result = dialog(measure, R.string.dlg_result_title);
		// 5 m/s2 from rest: 100 km/h in 5.56 s; 100 m, 400 m and 1000 m in 6.32 s, 12.65 s and 20 s.
		assertEquals(5.56, Double.parseDouble(text(result, R.id.txt_speed_accel_time_value)), 0.05);
		// Distance times follow t = √(2d/a): √(200/5) = 6.32, √(800/5) = 12.65 and √(2000/5) = 20.
		assertEquals(6.32, Double.parseDouble(text(result, R.id.txt_distance_accel_1_time_value)), 0.05);
		assertEquals(12.65, Double.parseDouble(text(result, R.id.txt_distance_accel_2_time_value)), 0.05);
		assertEquals(20.0, Double.parseDouble(text(result, R.id.txt_distance_accel_3_time_value)), 0.05);
		// The speed at 400 m is a·t = 5 × 12.65 = 63.2 m/s, which is 227.7 km/h.
		assertEquals(227.7, Double.parseDouble(text(result, R.id.txt_distance_accel_2_speed_value)), 0.5);
		assertEquals("km/h", text(result, R.id.txt_distance_accel_2_speed_unit));
		// Nothing is saved before the user accepts the result dialog.
		assertEquals(0, results(sheet).length);

		click(result, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, results(sheet).length);
	}

	@Test
	public void milesPerHourShowOnDashboardAndResult() {
		vehicles(new BasicVehicleSheet());
		// The speed unit preference stores the enum name of MPH.
		prefs.edit().putString("unit_speed", UnitsManager.ESpeed.MPH.name()).commit();
		Measure measure = start();
		measure.findViewById(R.id.btn_startstop).performClick();
		TestSupport.feed(measure, 100, 0, 9.81f, 0);
		TestSupport.feed(measure, 600, 0, 9.81f, -5f);
		Dashboard dashboard = (Dashboard) measure.findViewById(R.id.dashboard);
		// Six seconds at 5 m/s2: 108 km/h, 67.1 mph.
		String speed = dashboard.getLines()[0];
		// The first dashboard line ends with the unit. The value is cut before the four characters
		// of " mph"; 108 km/h ÷ 1.609 ≈ 67.1.
		assertTrue(speed, speed.endsWith(" mph"));
		assertEquals(67.1, Double.parseDouble(speed.substring(0, speed.length() - 4)), 1);
		// 1500 more events continue the same run to 21 s of acceleration, past 1 km, which ends it
		// and shows the result.
		TestSupport.feed(measure, 1500, 0, 9.81f, -5f);
		AlertDialog result = dialog(measure, R.string.dlg_result_title);
		assertEquals(measure.getString(R.string.speed_accel_mph), text(result, R.id.txt_speed_accel));
		// 60 mph at 5 m/s2 takes 5.36 s.
		assertEquals(5.36, Double.parseDouble(text(result, R.id.txt_speed_accel_time_value)), 0.05);
		// 60 mph is 26.8 m/s, so the 0–60 time is 26.8 ÷ 5 = 5.36 s.
		assertEquals("mph", text(result, R.id.txt_distance_accel_2_speed_unit));
		// The dashboard is emptied once the run has ended.
		assertEquals(0, dashboard.getLines().length);
	}

	@Test
	public void badStartsAndShortRunShowTheirDialogs() {
		vehicles(new BasicVehicleSheet());
		Measure measure = start();
		// Tilted sideways: the mean along x is far from zero.
		measure.findViewById(R.id.btn_startstop).performClick();
		// The magnitude √(3² + 9.3²) ≈ 9.77 is close to g, so it is the direction of gravity, not
		// its size, that fails the start, and only the tilt dialog appears.
		TestSupport.feed(measure, 100, 3f, 9.3f, 0);
		assertNotNull(dialog(measure, R.string.dlg_tilt_nok));
		assertNull(dialog(measure, R.string.dlg_gap_nok));
		// Shaking on every axis.
		measure.findViewById(R.id.btn_startstop).performClick();
		// 100 events alternate ±1 on x and z around g on y. The x mean is (49 − 50)/100 = −0.01,
		// so the tilt passes and only the spread triggers the gap dialog.
		for (int i = 0; i < 100; i++) {
			float v = i == 0 ? 0 : (i % 2 == 0 ? 1 : -1);
			TestSupport.feed(measure, 1, v, 9.81f + v, v);
		}
		assertNotNull(dialog(measure, R.string.dlg_gap_nok));
		// One second of acceleration, then braking: the run ends before its distances.
		measure.findViewById(R.id.btn_startstop).performClick();
		// One still second, one second at 5 m/s² (reaching 5 m/s over 2.5 m), then braking at 6
		// m/s², which brings the speed below zero within the next second, long before 100 m.
		TestSupport.feed(measure, 100, 0, 9.81f, 0);
		TestSupport.feed(measure, 100, 0, 9.81f, -5f);
		TestSupport.feed(measure, 100, 0, 9.81f, 6f);
		assertNotNull(dialog(measure, R.string.bad_accel_text));
	}

	@Test
	public void powerRunShowsComputedPowerWithCorrectionWarningAndAcceptSavesIt() {
		IVehicleSheet sheet = vehicles(new ExpertVehicleSheet())[0];
		// Power mode with location off (no weather request) and correction off, which the warning
		// checks below expect.
		prefs.edit().putBoolean("selected_mode", false).putBoolean("ParamLocation", false)
				.putBoolean("ParamCorrection", false).commit();
		Measure measure = start();
		run(measure);
		AlertDialog result = dialog(measure, R.string.dlg_result_title);
		click(result, DialogInterface.BUTTON_POSITIVE);
		File[] files = results(sheet);
		assertEquals(1, files.length);
		APowerResultSheet saved = (APowerResultSheet) ResultSheetMgr.load(files[0], true, false,
				AppStorage.getInstance(app));
		UnitsManager units = UnitsManager.getInstance(prefs);
		assertTrue(saved.getPower() > 0 && saved.getPowerRev() > 0);
		// The dialog shows the same formatted power, torque and torque speed as the file saved on
		// acceptance.
		assertEquals(units.formatValueWithUnit("unit_power", saved.getPower()), text(result, R.id.txt_power));
		assertEquals(units.formatValueWithUnit("unit_torque", saved.getTorque()), text(result, R.id.txt_torque));
		assertEquals(String.valueOf(saved.getTorqueRev()), text(result, R.id.txt_torque_rev));
		assertEquals(View.VISIBLE, result.findViewById(R.id.warning_correction_disabled).getVisibility());
		assertEquals(View.GONE, result.findViewById(R.id.warning_weather_out_of_date).getVisibility());
	}

	/** Power mode with correction and location on, and no weather yet, asks for the weather. */
	private Measure startForWeather(WeatherServer server) throws Exception {
		vehicles(new ExpertVehicleSheet());
		prefs.edit().putBoolean("selected_mode", false).commit();
		// The weather server is running before start, so the screen's first weather request can
		// reach it.
		server.start();
		return start();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 × 25 ms = 5 s, idling the main looper each round so results posted from
		// background work are handled. A timeout returns silently, so callers assert the condition
		// again.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			TestSupport.idle();
		}
	}

	@Test
	public void weatherIsFetchedForTheLocationAndStored() throws Exception {
		WeatherServer server = new WeatherServer();
		// 293.15 K is the 20 °C checked below.
		server.setObservation(293.15, 40, 1013.25);
		server.setElevation(500);
		try {
			Measure measure = startForWeather(server);
			assertTrue(ParametersManager.getInstance(prefs).isWeatherUpdateNeeded());
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(45.5);
			here.setLongitude(4.8);
			shadowOf((LocationManager) measure.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			waitFor(() -> !ParametersManager.getInstance(prefs).isWeatherUpdateNeeded());
			assertFalse(ParametersManager.getInstance(prefs).isWeatherUpdateNeeded());
			assertEquals(20.0, ParametersManager.getInstance(prefs).getWeatherConditions().getTemperature(), 0.01);
			assertEquals(40.0, ParametersManager.getInstance(prefs).getWeatherConditions().getHumidity(), 0.01);
			// 954.6 hPa is 1013.25 hPa carried to 500 m by the standard-atmosphere barometric
			// formula.
			assertEquals(954.6, ParametersManager.getInstance(prefs).getWeatherConditions().getPressure(), 0.1);
			// The first request carries the latitude of the simulated location.
			assertTrue(server.getRequests().get(0).contains("lat=45.5"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void weatherWithoutProviderOrServiceShowsItsDialogs() throws Exception {
		WeatherServer server = new WeatherServer();
		server.setFailing(true);
		try {
			Measure measure = startForWeather(server);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			// A location with default coordinates is enough to trigger the request, which the
			// failing server refuses.
			shadowOf((LocationManager) measure.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			waitFor(() -> dialog(measure, R.string.dlg_internet_failed) != null);
			assertNotNull(dialog(measure, R.string.dlg_internet_failed));
			assertFalse(ParametersManager.getInstance(prefs).getWeatherConditions().isAvailable());

			// With both providers turned off, the weather menu item asks for the location settings.
			shadowOf(measure).clickMenuItem(R.id.menu_item_update_meteo);
			// With both providers off, the dialog that the menu item leads to asks for the
			// location settings.
			LocationManager locations = (LocationManager) measure.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
			TestSupport.idle();
			AlertDialog noProvider = dialog(measure, R.string.dlg_provider_failed);
			click(noProvider, DialogInterface.BUTTON_POSITIVE);
			// The positive button opens the system's location source settings for a result, and
			// the negative button only closes the dialog.
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
					shadowOf(measure).getNextStartedActivityForResult().intent.getAction());
			noProvider.show();
			click(noProvider, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(noProvider.isShowing());
		} finally {
			server.stop();
		}
	}
}
