/*
 * Runs the measuring screen, where a vehicle is picked and a timed run or a power (dyno) measure
 * is taken. onCreate only starts the license check. setupLayout then builds the views, storage
 * folder, sensors and settings managers, and sets ready, after which refreshUi can reload
 * vehicles, mode, calibration and units. The start/stop button and the calibration callbacks move
 * the shared state field from WAITING_STATE through the takeoff and calibrating states.
 * onTripStopped builds a result sheet and shows a result dialog, and accepting that dialog saves
 * the sheet. The weather callbacks take values from the weather dialog, store them in parameters
 * and drop the dialog.
 */
package com.briletor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseUser;
import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;
import com.briletor.data.ParametersManager;
import com.briletor.data.UnitType;
import com.briletor.data.UnitsManager;
import com.briletor.data.result.APowerResultSheet;
import com.briletor.data.result.BasicResultSheet;
import com.briletor.data.result.IResultSheet;
import com.briletor.data.result.ResultSheetMgr;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleGear;
import com.briletor.data.vehicle.VehicleSetup;
import com.briletor.data.vehicle.VehicleSheetMgr;
import com.briletor.licensing.LicenseChecker;
import com.briletor.licensing.LicensePolicy;
import com.briletor.licensing.SaltedDeviceKey;
import com.briletor.calibration.CalibrationCallback;
import com.briletor.calibration.CalibrationMessageHandler;
import com.briletor.calibration.GeneralCalibration;
import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.SpecificCalibration;
import com.briletor.weather.WeatherDialog;
import com.briletor.weather.WeatherHandler;
import com.briletor.weather.WeatherListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Three sets of callbacks meet here: action-bar list navigation selects the vehicle,
 * WeatherListener receives the outcome of the weather dialog, and CalibrationCallback receives
 * sensor events that advance the measure state.
 */
public class Measure extends BaseActivity implements ActionBar.OnNavigationListener, WeatherListener,
		CalibrationCallback {

	// Placeholder salt, to be replaced with the application's own values
	private static final byte[] licenseSalt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Handed to LicenseChecker in onCreate together with the policy built from the salted device
	 * key.
	 */
	private static final String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
	protected Handler handler = null;
	/**
	 * Set in onCreate and cleared by the first onPause. While it is set, refreshUi opens the
	 * Account screen if no user is logged in. Opening that screen pauses this activity, so the
	 * prompt can appear at most once per creation of the activity.
	 */
	private boolean accountPromptPending;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed, so it starts nothing from this screen.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface for this window.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	// Sensor used in timed run mode
	private SpecificCalibration timedRunSensor = null;
	// Sensor used in power mode
	private LiveSpeedTracker powerSensor = null;

	// Objects containing configuration to use to interpret the incoming data
	protected ParametersManager parameters = null;
	// Objects containing the unit editing method provider
	protected UnitsManager unitsManager = null;

	// Units used for data display
	protected UnitType powerUnit;
	protected UnitType torqueUnit;
	protected UnitType accelUnit;
	protected UnitType speedUnit;
	protected UnitType distanceUnit;

	// Number formats
	protected DecimalFormat detailFormat = null;
	protected DecimalFormat shortFormat = null;

	// IDs and names of the vehicle sheets
	protected String[] vehicleSheetIds;
	protected CharSequence[] vehicleNames;

	// Manager for vehicle data
	protected VehicleSheetMgr vehicleManager;

	// Mode specifies if the measure is timed run or power
	// If TIMED_RUN_MODE = 0 / If DYNO_MODE = 1
	private int mode;
	/**
	 * Becomes true only at the end of setupLayout. onResume checks it because refreshUi relies on
	 * the views, managers and sensors created there.
	 */
	private boolean ready;

	public static final int TIMED_RUN_MODE = 0;
	public static final int DYNO_MODE = 1;

	// Current measure state
	protected int state = 0;
	
	public static final int WAITING_STATE = 0;
	public static final int TIMED_RUN_WAIT_FOR_TAKEOFF = 1;
	public static final int DYNO_CALIBRATING = 2;
	public static final int DYNO_WAIT_FOR_TAKEOFF = 3;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult ignores them, so changes
	 * made on those screens reach this one through onResume calling refreshUi.
	 */
	private static final int ACTIVITY_PARAMETERS = 3;
	private static final int ACTIVITY_VEHICLE = 4;

	// Display/control elements and objects
	protected ImageView startStopButton = null;
	private FrameLayout timedRunBackground;
	private FrameLayout powerBackground;
	private ImageView timedRunIcon;
	private ImageView powerIcon;
	private TextView  timedRunLabel;
	private TextView  powerLabel;
	private TextView  powerText;
	private TextView  torqueText;
	private TextView  powerRevText;
	private TextView  torqueRevText;
	private TextView  speedAccelText;
	private TextView  distanceAccel1Text;
	private TextView  distanceAccel2Text;
	private TextView  distanceAccel3Text;
	private TextView  speedAccelTimeText;
	private TextView  distanceAccel1TimeText;
	private TextView  distanceAccel2TimeText;
	private TextView  distanceAccel3TimeText;
	private TextView  distanceAccel2SpeedText;
	private TextView  distanceAccel3SpeedText;
	private TextView  distanceAccel2SpeedUnitText;
	private TextView  distanceAccel3SpeedUnitText;
	private TextView  measureNotAccurateWarning;
	private TextView  weatherOutOfDateWarning;
	private TextView  correctionDisabledWarning;
	
	private FrameLayout resultWarningLayout;
	
	private Menu optionsMenu;
	private ActionBar actionBar;

	// Objects to retrieve file path to save result
	AppStorage storage;

	// Result of the last measure
	private IResultSheet resultSheet;
	/**
	 * Null when no vehicle is selected. In that case onClickStartStop refuses to start and the
	 * results menu entry stays disabled.
	 */
	private IVehicleSheet currentSheet;

	// General calibration
	private GeneralCalibration calibrationManager;

	// Dashboard and weather dialog
	private Dashboard dashboard;
	private WeatherDialog weatherDialog;

	RadioGroup sourceSurveyGroup;
	private Button sendButton;
	
	protected LicenseChecker licenseChecker;
	protected LicenseCallback licenseCallback;
	
	/**
	 * Does not build the layout: ready stays false here, so onResume does nothing until
	 * setupLayout has run. The license policy key combines the salt, the package name and the
	 * device's ANDROID_ID.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
		
		actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}
	
		// Perform initialization steps
		this.handler = new Handler();
		ready = false;
		accountPromptPending = true;
		
		licenseCallback = new LicenseCallback(this);
		
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		licenseChecker = new LicenseChecker(this,
				new LicensePolicy(this, new SaltedDeviceKey(licenseSalt, this.getPackageName(), deviceId)),
				base64EncodedPublicKey);
			
		// Get storage utility
		storage = AppStorage.getInstance(this);
				
		// Runs last, after storage is available, and reports back through licenseCallback.
		licenseChecker.check(licenseCallback);
	}

	/**
	 * Stops whichever sensor the current state says is running, so no sensor keeps reporting after
	 * the activity is gone, and then releases the license checker.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (state == TIMED_RUN_WAIT_FOR_TAKEOFF) {
			this.timedRunSensor.stop();
			state = WAITING_STATE;
		} else if (state == DYNO_CALIBRATING || state == DYNO_WAIT_FOR_TAKEOFF) {
			this.powerSensor.stop();
			state = WAITING_STATE;
		}
        licenseChecker.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the UI once the layout has been set up
		if (this.ready)
			this.refreshUi();
	}

	@Override
	public void onPause() {
		// Clearing this flag here keeps refreshUi from reopening the Account screen on later
		// resumes.
		accountPromptPending = false;
		super.onPause();
	}

	/**
	 * Left empty: results from the Vehicles and Parameters screens are picked up when onResume
	 * runs refreshUi.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * General calibration results need no action on this screen.
	 */
	@Override
	public void onGeneralResult(boolean calibrated) {
	}
	
	/**
	 * Called when a trip ends. On a completed trip the sheet type follows the mode. Timed run
	 * always gets a BASIC sheet with the current distance and speed units. Power mode uses the
	 * vehicle's own type and casts it to APowerResultSheet, which relies on onClickPowerMode
	 * keeping BASIC vehicles out of power mode. Whether or not the trip completed, the state
	 * returns to waiting and the dashboard is cleared.
	 */
	@Override
	public void onTripStopped(boolean completed) {
		if (completed) {
			ISheet.Type vehicleType = currentSheet.getType();

			if (this.mode == TIMED_RUN_MODE) {
				resultSheet = ResultSheetMgr.createSheet(ISheet.Type.BASIC, storage);
				((BasicResultSheet) resultSheet).setUnits((UnitsManager.EDistance)
						unitsManager.getUnit("unit_distance").getUnitEnum(), (UnitsManager.ESpeed)
						this.unitsManager.getUnit("unit_speed").getUnitEnum());
			} else {
				resultSheet = ResultSheetMgr.createSheet(vehicleType, storage);
				((APowerResultSheet) resultSheet).initialize();
			}

			resultSheet.setVehicleSheet(currentSheet);
			// The sheet receives both sensors, whichever mode produced the trip.
			resultSheet.load(powerSensor, timedRunSensor, storage);
			// Record timestamp
			resultSheet.setTimestamp(new Date().getTime() / 1000L);

			if (this.mode != TIMED_RUN_MODE) {
				((APowerResultSheet) resultSheet).setCorrectionDisabled(!parameters.isCorrectionEnabled());
				((APowerResultSheet) resultSheet).setWeatherConditions(parameters.getWeatherConditions());
			}
			// Runs after every setter above, once the sheet has all its inputs and before the
			// dialog reads from it.
			resultSheet.clearCache();
			// Show dialog
			switch (resultSheet.getType()) {
			case BASIC:
				if (resultSheet.isComplete())
					this.showDialog(DIALOG_TIMED_RUN_RESULT_REQUEST);
				else
					this.showDialog(DIALOG_TIMED_RUN_BAD_ACCEL);
				break;
			default:
				if (resultSheet.isComplete())
					this.showDialog(DIALOG_POWER_RESULT_REQUEST);
				else
					this.showDialog(DIALOG_POWER_RESULT_BAD);
				break;
			}
		}
		this.state = WAITING_STATE;
		dashboard.clear();
		
		updateStartButton();
	}

	/**
	 * On a stable reading, the power sensor is asked to calibrate from the timed-run sensor, the
	 * vehicle sheet and storage. If it accepts, it starts and the state becomes DYNO_CALIBRATING;
	 * if it refuses, the state falls back to waiting with no dialog. On an unstable reading the
	 * two checks below run independently, so both error dialogs can appear.
	 */
	@Override
	public void onSpecificResult(boolean isStable) {
		if (isStable) {
			if (this.powerSensor.startCalibration(timedRunSensor, this.currentSheet, storage)) {
				this.powerSensor.start();
				this.state = DYNO_CALIBRATING;
			} else {
				this.state = WAITING_STATE;
			}
		} else {
			// Restore waiting state and display error
			this.state = WAITING_STATE;
			if (!timedRunSensor.isStable())
				this.showDialog(DIALOG_POWER_RESULT_NOT_STABLE);
			if (!timedRunSensor.isXAligned())
				this.showDialog(DIALOG_POWER_RESULT_HORIZONTAL_FAILED);
		}
		updateStartButton();
	}
	
	/**
	 * Maps the state to the button image. DYNO_WAIT_FOR_TAKEOFF and any unknown value leave the
	 * current image as it is. This needs startStopButton, which setupLayout assigns.
	 */
	private void updateStartButton() {
		switch(state) {
		case WAITING_STATE:
			startStopButton.setImageResource(R.drawable.bouton_start);
			break;
		case TIMED_RUN_WAIT_FOR_TAKEOFF:
			startStopButton.setImageResource(R.drawable.bouton_wait);
			break;
		case DYNO_CALIBRATING:
			startStopButton.setImageResource(R.drawable.bouton_go);
			break;
		}		
	}

	/**
	 * A single button starts and cancels a measure. From waiting it always starts the timed-run
	 * sensor first, whatever the mode. While waiting for a timed-run takeoff it cancels that
	 * sensor, and in either dyno state it stops the power sensor. Nothing starts without a
	 * selected vehicle.
	 */
	public void onClickStartStop(View v) {
		if (currentSheet == null) {
			this.showDialog(DIALOG_NO_SHEET_SELECTED);
			return;
		} 
		switch (state) {
		case WAITING_STATE: // Start measurement
			state = TIMED_RUN_WAIT_FOR_TAKEOFF;
			updateStartButton();
			startMeasure();
			break;
		case TIMED_RUN_WAIT_FOR_TAKEOFF: // Cancel measurement
			timedRunSensor.stop();
			state = WAITING_STATE;
			updateStartButton();
			break;
		case DYNO_CALIBRATING:
		case DYNO_WAIT_FOR_TAKEOFF:
			powerSensor.stop();
			state = WAITING_STATE;
			updateStartButton();
			break;
		default:
			break;
		}
	}

	public void showResults() {
		launchResults();
	}

	/**
	 * With no vehicle sheets at all, this opens the Vehicles list so one can be created. Otherwise
	 * it shows details of the current sheet, falling back to the manager's current sheet when none
	 * is held here.
	 */
	public void editVehicle() {
		if (vehicleManager.getSheets().size() == 0) {
			Intent intent = new Intent(this, Vehicles.class);
			startActivityForResult(intent, ACTIVITY_VEHICLE);
		} else {
			if (currentSheet == null) {
				currentSheet = vehicleManager.getCurrentSheet();
			}
			launchVehicleInfo();
		}

	}

	/**
	 * v is null when called from code (refreshUi, or the fallback from onClickPowerMode). Only a
	 * real click stores the choice, with true meaning timed run.
	 */
	public void onClickTimedRunMode(View v) {
		mode = TIMED_RUN_MODE;

		timedRunBackground.setBackgroundResource(R.drawable.background_selected_blue);
		powerBackground.setBackgroundResource(0);

		timedRunIcon.setImageResource(R.drawable.ic_btn_mode_timed_run_on);
		powerIcon.setImageResource(R.drawable.ic_btn_mode_power_off);
		
		if(timedRunLabel != null && powerLabel != null) {
			timedRunLabel.setTextColor(getResources().getColor(R.color.title_text));
			powerLabel.setTextColor(Color.LTGRAY);
		}
		
		if(v != null) {
			this.storage.getPrefs().edit().putBoolean("selected_mode", true).commit();
		}

		updateMenuItems();
	}

	/**
	 * Besides switching the display, this shows the dyno advice unless it has been dismissed for
	 * good, and may ask for a weather update. A click stores false in "selected_mode".
	 */
	public void onClickPowerMode(View v) {
		// Vehicles with a BASIC sheet cannot run power measures. The stored choice stays
		// unchanged, and the mode falls back to timed run.
		if(currentSheet != null && currentSheet.getType().equals(ISheet.Type.BASIC)) {
			Toast.makeText(this, R.string.power_mode_unavailable, Toast.LENGTH_LONG).show();
			onClickTimedRunMode(null);
			return;
		}
		
		mode = DYNO_MODE;

		timedRunBackground.setBackgroundResource(0);
		powerBackground.setBackgroundResource(R.drawable.background_selected_blue);

		timedRunIcon.setImageResource(R.drawable.ic_btn_mode_timed_run_off);
		powerIcon.setImageResource(R.drawable.ic_btn_mode_power_on);

		if(timedRunLabel != null && powerLabel != null) {
			timedRunLabel.setTextColor(Color.LTGRAY);
			powerLabel.setTextColor(getResources().getColor(R.color.title_text)
					);
		}

		if(v != null) {
			this.storage.getPrefs().edit().putBoolean("selected_mode", false).commit();
		}

		if(!this.storage.getPrefs().getBoolean("dont_show_dyno_advice", false)) {
			showDialog(DIALOG_DYNO_ADVICE);
		}
		
		maybeShowLocationDialog();
		updateMenuItems();
	}

	/**
	 * Reported once the power sensor sees the trip begin. It moves from calibrating to waiting for
	 * takeoff.
	 */
	@Override
	public void onTripStarted() {
		state = DYNO_WAIT_FOR_TAKEOFF;
		updateStartButton();
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Keeps the menu so updateMenuItems can adjust it later. Until this runs, updateMenuItems does
	 * nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.measure, menu);
		
		MenuItem resultsItem = menu.findItem(R.id.menu_item_results);
		resultsItem.setEnabled(currentSheet != null);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The home entry opens the Vehicles list only when no vehicle exists, which is when the title
	 * reads "no vehicle". Every branch still passes the item on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				if (vehicleManager.getSheets().size() == 0) {
					Intent intent = new Intent(Measure.this,
							Vehicles.class);
					startActivityForResult(intent, ACTIVITY_VEHICLE);
				}
				break;
			case R.id.menu_item_results:
				showResults();
				break;
			case R.id.menu_item_edit:
				editVehicle();
				break;

			case R.id.menu_item_vehicles:
				Intent intent = new Intent(Measure.this,
						Vehicles.class);
				startActivityForResult(intent, ACTIVITY_VEHICLE);
				break;
			case R.id.menu_item_update_meteo:
					showDialog(DIALOG_WEATHER_UPDATE_MODE);
				break;
			case R.id.menu_item_guide:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
						.getText(R.string.guide_url).toString()));
				startActivity(i);
				break;
			case R.id.menu_item_settings:
				Intent parametersIntent = new Intent(this, Parameters.class);
				startActivityForResult(parametersIntent, ACTIVITY_PARAMETERS);
				break;
			case R.id.menu_item_facebook:
				Intent j = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(getResources().getText(R.string.facebook_url)
								.toString()));
				startActivity(j);
				break;
			case R.id.menu_item_login:
				Intent l = new Intent(Measure.this, Account.class);
				startActivity(l);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the dashboard so values from the previous run are not shown beside the new one.
	 */
	private void startMeasure() {

		this.dashboard.clear();
		// Start the timed run sensor
		this.timedRunSensor.start();
	}

	// ## LAUNCH DIALOG AREA
	//

	private static final int DIALOG_INTERNET_FAILED = 0;
	private static final int DIALOG_POWER_RESULT_REQUEST = 1;
	private static final int DIALOG_TIMED_RUN_RESULT_REQUEST = 2;
	private static final int DIALOG_WEATHER_NO_PROVIDER = 3;
	private static final int DIALOG_NO_SHEET_SELECTED = 4;
	private static final int DIALOG_WEATHER_UPDATE_MODE = 5;
	private static final int DIALOG_POWER_RESULT_CALIBRATION_NEEDED = 6;
	private static final int DIALOG_POWER_RESULT_NOT_STABLE = 11;
	static final int DIALOG_LICENCE_NO_PLAY_STORE = 8;
	private static final int DIALOG_MEASURE_WARNING = 12;
	private static final int DIALOG_POWER_RESULT_BAD = 13;
	private static final int DIALOG_TIMED_RUN_BAD_ACCEL = 14;
	private static final int DIALOG_POWER_RESULT_HORIZONTAL_FAILED = 15;
	private static final int DIALOG_SOURCE_SURVEY = 16;
	private static final int DIALOG_TEST_ADVICE = 17;
	private static final int DIALOG_DYNO_ADVICE = 18;

	/**
	 * The managed-dialog mechanism calls this once per id and reuses the result. Result dialogs
	 * therefore store their views in fields here, and onPrepareDialog fills those views on every
	 * showing. Dialogs dropped with removeDialog are rebuilt on their next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {

		case DIALOG_INTERNET_FAILED:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_internet_failed).setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.setTitle(R.string.dlg_weather_retrieving_title);
			dialog = builder.create();
			break;

		case DIALOG_SOURCE_SURVEY:
			builder = new AlertDialog.Builder(this);
			// The survey cannot be dismissed without pressing send, and onPrepareDialog disables
			// that button until an option is picked.
			builder.setCancelable(false);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.source_survey_dialog, null);

			sourceSurveyGroup = (RadioGroup) layout
					.findViewById(R.id.group_source_survey);

			builder.setView(layout)
					.setTitle(R.string.source_survey_title)
					.setPositiveButton(R.string.send, new SurveyListener(this));
			dialog = builder.create();
			break;

		case DIALOG_POWER_RESULT_CALIBRATION_NEEDED:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_calibration_needed_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new CalibrationStartListener(this))
					.setNegativeButton(R.string.cancel, null)
					.setTitle(R.string.dlg_calibration_needed_title);
			dialog = builder.create();
			break;

		case DIALOG_POWER_RESULT_HORIZONTAL_FAILED:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_tilt_nok).setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.setTitle(R.string.dlg_tilt_nok_title);
			dialog = builder.create();
			break;

		case DIALOG_POWER_RESULT_NOT_STABLE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_gap_nok).setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.setTitle(R.string.dlg_gap_nok_title);
			dialog = builder.create();
			break;

		case DIALOG_TEST_ADVICE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning)
					.setMessage(R.string.test_advice)
					.setPositiveButton(R.string.ok, null)
					.setNeutralButton(R.string.dont_show_again, new TestAdviceDismissListener(this))
					.setCancelable(false);
			dialog = builder.create();
			break;
			
		case DIALOG_DYNO_ADVICE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.view_dyno_video_tutorial)
					.setMessage(R.string.dyno_advice)
					.setPositiveButton(R.string.view_tutorial, new DynoTutorialListener(this))
					.setNeutralButton(R.string.dont_show_again, new DynoAdviceDismissListener(this))
					.setNegativeButton(R.string.no_thanks, null)
					.setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_MEASURE_WARNING:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.warning_text)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.setTitle(R.string.warning);
			dialog = builder.create();
			break;

		case DIALOG_LICENCE_NO_PLAY_STORE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name)
					.setMessage(R.string.license_nok)
					.setPositiveButton(R.string.buy_briletor,
							new BuyLicenseListener(this))
					.setNeutralButton(R.string.retry,
							new RetryLicenseListener(this))
					.setNegativeButton(R.string.uninstall_briletor,
							new UninstallListener(this)).setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_POWER_RESULT_BAD:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.bad_power_text).setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.setTitle(R.string.bad_power);
			dialog = builder.create();
			break;

		case DIALOG_TIMED_RUN_BAD_ACCEL:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.bad_accel_text).setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.setTitle(R.string.bad_accel);
			dialog = builder.create();
			break;

		// Rebinds the result text fields to this dialog's views, which onPrepareDialog then fills
		// from the BASIC result sheet.
		case DIALOG_TIMED_RUN_RESULT_REQUEST:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);

			// Get the dialog layout
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = li.inflate(R.layout.timed_run_dialog, null);

			// Get text views
			speedAccelText = (TextView) dialogView
					.findViewById(R.id.txt_speed_accel);
			distanceAccel1Text = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_1);
			distanceAccel2Text = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_2);
			distanceAccel3Text = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_3);
			speedAccelTimeText = (TextView) dialogView
					.findViewById(R.id.txt_speed_accel_time_value);
			distanceAccel1TimeText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_1_time_value);
			distanceAccel2TimeText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_2_time_value);
			distanceAccel3TimeText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_3_time_value);
			distanceAccel2SpeedText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_2_speed_value);
			distanceAccel3SpeedText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_3_speed_value);
			distanceAccel2SpeedUnitText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_2_speed_unit);
			distanceAccel3SpeedUnitText = (TextView) dialogView
					.findViewById(R.id.txt_distance_accel_3_speed_unit);
			resultWarningLayout = (FrameLayout) dialogView
					.findViewById(R.id.result_warning);
			measureNotAccurateWarning = (TextView) dialogView
					.findViewById(R.id.warning_measure_not_accurate);
			
			// Set up the dialog window
			builder.setView(dialogView).setTitle(R.string.dlg_result_title)
					.setPositiveButton(R.string.accept,
							new RetryMeasureListener(this))
					.setNegativeButton(R.string.dismiss, null);
			dialog = builder.create();
			break;

		case DIALOG_POWER_RESULT_REQUEST:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			// Get the dialog powerLayout
			LayoutInflater powerLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View powerLayout = powerLayoutInflater.inflate(R.layout.power_dialog, null);

			// Get text views
			powerText = (TextView) powerLayout.findViewById(R.id.txt_power);
			torqueText = (TextView) powerLayout.findViewById(R.id.txt_torque);
			powerRevText = (TextView) powerLayout.findViewById(R.id.txt_power_rev);
			torqueRevText = (TextView) powerLayout.findViewById(R.id.txt_torque_rev);
			resultWarningLayout = (FrameLayout) powerLayout.findViewById(R.id.result_warning);
			measureNotAccurateWarning = (TextView) powerLayout.findViewById(R.id.warning_measure_not_accurate);
			weatherOutOfDateWarning = (TextView) powerLayout.findViewById(R.id.warning_weather_out_of_date);
			correctionDisabledWarning = (TextView) powerLayout.findViewById(R.id.warning_correction_disabled);

			// Set up the dialog window
			builder.setView(powerLayout).setTitle(R.string.dlg_result_title)
					.setPositiveButton(R.string.accept,
							new RestartMeasureListener(this))
					.setNegativeButton(R.string.dismiss, null);

			dialog = builder.create();
			break;

		// A fresh weather dialog is built each time, because every weather callback removes it and
		// sets the field to null.
		case DIALOG_WEATHER_UPDATE_MODE:
			this.weatherDialog = new WeatherDialog(new WeatherHandler(this),
					(LocationManager) this.getSystemService(Context.LOCATION_SERVICE),
					this);

			dialog = this.weatherDialog;
			break;

		case DIALOG_WEATHER_NO_PROVIDER:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dlg_provider_failed)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new LocationSettingsListener(this))
					.setNegativeButton(R.string.cancel, new MeasureCancelListener(this))
					.setTitle(R.string.dlg_weather_retrieving_title);
			dialog = builder.create();
			break;

		case DIALOG_NO_SHEET_SELECTED:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_no_sheet_selected)
					.setMessage(R.string.no_sheet_selected)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new NoOpListener(this));
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing of a dialog. Each result dialog hides all its warnings first and
	 * then shows only those that apply to the current sheet, so warnings from an earlier result do
	 * not carry over.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_TIMED_RUN_RESULT_REQUEST:
			if (resultSheet != null) {
				BasicResultSheet basicSheet = (BasicResultSheet) resultSheet;

				distanceAccel1Text.setText(UnitsManager
						.getFirstDistanceLabel(getResources()));

				distanceAccel2Text.setText(UnitsManager.getSecondDistanceLabel(getResources()));

				distanceAccel3Text.setText(UnitsManager.getThirdDistanceLabel(getResources()));
				//
				if (unitsManager.getUnit("unit_speed").getUnitEnum()
						.equals(UnitsManager.ESpeed.MPH))
					speedAccelText.setText(R.string.speed_accel_mph);
				else
					speedAccelText.setText(R.string.speed_accel_kph);

				// Times use up to two decimals with no trailing zeros, so 4.5 prints as "4.5" and
				// 4.567 as "4.57".
				speedAccelTimeText.setText(detailFormat.format(basicSheet
						.getSpeedAccelTime()));

				distanceAccel1TimeText.setText(detailFormat
						.format(basicSheet.getDistance1Time()));

				distanceAccel2TimeText.setText(detailFormat
						.format(basicSheet.getDistance2Time()));

				distanceAccel3TimeText.setText(detailFormat
						.format(basicSheet.getDistance3Time()));

				distanceAccel2SpeedText.setText(unitsManager
						.formatValue("unit_speed", basicSheet.getDistance2Speed()));

				distanceAccel3SpeedText.setText(unitsManager
						.formatValue("unit_speed", basicSheet.getDistance3Speed()));

				CharSequence unit = unitsManager.getUnitLabel("unit_speed");

				distanceAccel2SpeedUnitText.setText(unit);
				distanceAccel3SpeedUnitText.setText(unit);
				
				resultWarningLayout.setVisibility(View.GONE);
				measureNotAccurateWarning.setVisibility(View.GONE);
				
				if (!resultSheet.isSynced()) {
					resultWarningLayout.setVisibility(View.VISIBLE);
					measureNotAccurateWarning.setVisibility(View.VISIBLE);
				}
			}
			break;
		case DIALOG_POWER_RESULT_REQUEST:
			if (resultSheet != null) {
				APowerResultSheet powerSheet = (APowerResultSheet) resultSheet;
				
				// Set up the text views
				powerText.setText(unitsManager.formatValueWithUnit("unit_power", powerSheet.getPower()

				));
				torqueText.setText(unitsManager
						.formatValueWithUnit("unit_torque", powerSheet.getTorque()));
				powerRevText.setText(Integer.toString(powerSheet.getPowerRev()));
				torqueRevText
						.setText(Integer.toString(powerSheet.getTorqueRev()));
				
				resultWarningLayout.setVisibility(View.GONE);
				measureNotAccurateWarning.setVisibility(View.GONE);
				correctionDisabledWarning.setVisibility(View.GONE);
				weatherOutOfDateWarning.setVisibility(View.GONE);
				
				if (!powerSheet.isSynced()) {
					resultWarningLayout.setVisibility(View.VISIBLE);
					measureNotAccurateWarning.setVisibility(View.VISIBLE);
				}
				
				// Correction-exempt sheets show neither correction warning. Otherwise a disabled
				// correction takes precedence, and the out-of-date weather warning appears only
				// when correction is enabled.
				if(!powerSheet.isCorrectionExempt()) {
					if (!powerSheet.isCorrectionEnabled()) {
						resultWarningLayout.setVisibility(View.VISIBLE);
						correctionDisabledWarning.setVisibility(View.VISIBLE);
					} else if (powerSheet.isWeatherOutOfDate()) {
						resultWarningLayout.setVisibility(View.VISIBLE);
						weatherOutOfDateWarning.setVisibility(View.VISIBLE);
					}
				}
				
			}
			break;
		case DIALOG_SOURCE_SURVEY:
			// The send button is disabled on every showing and is enabled again by
			// onClickSourceSurvey.
			sendButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			sendButton.setEnabled(false);
			break;
		}
	}

	// ## END LAUNCH DIALOG AREA
	//
	// ###########################################################

	@Override
	public void onError() {
		// Gestion de l'échec
		if (this.weatherDialog != null) {
			removeDialog(DIALOG_WEATHER_UPDATE_MODE);
			this.weatherDialog = null;
			this.parameters.setWeatherAvailable(false);
		}
		this.showDialog(DIALOG_INTERNET_FAILED);
	}

	/**
	 * Acts only while a weather dialog exists: it replaces that dialog with the no-provider
	 * dialog.
	 */
	@Override
	public void onLocationReady() {
		if (this.weatherDialog != null) {
			removeDialog(DIALOG_WEATHER_UPDATE_MODE);
			this.weatherDialog = null;
			this.showDialog(DIALOG_WEATHER_NO_PROVIDER);
		}
	}

	@Override
	public void onSuccess() {
		if (this.weatherDialog != null) {
			this.parameters.setWeather(weatherDialog.getTemperature(),
					weatherDialog.getPressure(), weatherDialog.getHumidity());
			removeDialog(DIALOG_WEATHER_UPDATE_MODE);
			this.weatherDialog = null;
		}
	}

	@Override
	public void onStopListening() {
	}

	@Override
	public void onStepDone() {
	}

	/**
	 * Drops the weather dialog so the next request builds a new one.
	 */
	@Override
	public void onCancel() {
		if (this.weatherDialog != null) {
			removeDialog(DIALOG_WEATHER_UPDATE_MODE);
			this.weatherDialog = null;
		}
	}

	@Override
	public void onStartListening() {
	}

	/**
	 * Called when a result is accepted. onTripStopped has already set the state back to waiting.
	 */
	void restartMeasure() {
		// Accepting a result saves it; the next run starts from the waiting state.
		saveResults();
	}

	/**
	 * Writes nothing when there is no result or no mounted storage. The file path is the app
	 * folder, a separator and the vehicle's unique id, for example "<appDir>/abc" for id "abc".
	 * Write failures are only logged.
	 */
	protected void saveResults() {
		if (resultSheet == null || !isExternalStorageMounted())
			return;

		try {
			ResultSheetMgr.save(storage.getAppDir()
					+ File.separator
					+ currentSheet.getUniqueId(), resultSheet);
		} catch (FileNotFoundException e) {
			Log.e("STORAGE",
					"Cannot write " + currentSheet.getName() + " results : "
							+ e.getMessage());
		} catch (IOException e) {
			Log.e("STORAGE",
					"Cannot write " + currentSheet.getName() + " results : "
							+ e.getMessage());
		}
	}

	/**
	 * Order matters here: views, managers and sensors are created before ready is set and
	 * refreshUi runs, because refreshUi uses all of them.
	 */
	protected void setupLayout() {
		// Create the action bar.
		actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(true);
		}

		// Set content view
		setContentView(R.layout.measure);

		this.vehicleManager = VehicleSheetMgr
				.getInstance(this);

		// Initialize a text formatter object
		this.detailFormat = new DecimalFormat("#.##");
		this.shortFormat = new DecimalFormat("#.#");

        dashboard = (Dashboard) findViewById(R.id.dashboard);

		timedRunBackground = (FrameLayout) findViewById(R.id.bg_mode_timed_run);
		powerBackground = (FrameLayout) findViewById(R.id.bg_mode_power);

		timedRunIcon = (ImageView) findViewById(R.id.ic_btn_mode_timed_run);
		powerIcon = (ImageView) findViewById(R.id.ic_btn_mode_power);

		timedRunLabel = (TextView) findViewById(R.id.txt_btn_mode_timed_run);
		powerLabel = (TextView) findViewById(R.id.txt_btn_mode_power);

		startStopButton = (ImageView) findViewById(R.id.btn_startstop);

		// Initialize storage
		// Record data if storage is mounted
		if (isExternalStorageMounted()) {
			// Creating folder
			File path = Environment.getExternalStorageDirectory();
			File dir = new File(path, File.separator
					+ this.getString(R.string.app_name));
			dir.mkdir();
			String[] list = dir.list();

			if (list.length == 0)
				this.unzipBundledFiles(dir.getPath());
			storage.setAppDir(dir.getPath());
		}

		// A single handler is shared by all three sensors, so every sensor event reaches this
		// activity's callbacks.
		CalibrationMessageHandler handler = new CalibrationMessageHandler(this);
		SensorManager manager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Initialize sensors
		this.timedRunSensor = new SpecificCalibration(
				handler, manager, sensorDelay);
		this.powerSensor = new LiveSpeedTracker(handler, manager,
				sensorDelay);

		// Let the power sensor display its data on the dashboard
		this.powerSensor.setView(dashboard);

		// Initialize CalibrationManager
		this.calibrationManager = new GeneralCalibration(handler,
				manager, sensorDelay);

		// The state is still WAITING_STATE here, so the start image is shown.
		updateStartButton();

		SharedPreferences settings = this.storage.getPrefs();
		this.parameters = ParametersManager.getInstance(settings);
		this.unitsManager = UnitsManager.getInstance(settings);

		this.ready = true;

		// Display parameters context
		this.refreshUi();

		// Remove background image
		this.getWindow().setBackgroundDrawable(null);

		// The measure warning is shown each time the layout is built, ahead of the optional
		// survey.
		this.showDialog(DIALOG_MEASURE_WARNING);
		
		if(storage.isSourceSurvey()) {
			showDialog(DIALOG_SOURCE_SURVEY);
		}
	}

	/**
	 * The vehicle list is reloaded only when storage is mounted and loading succeeds; otherwise
	 * the previous names and ids stay. The mode comes back from preferences and defaults to timed
	 * run.
	 */
	private void refreshUi() {
		SharedPreferences settings = this.storage.getPrefs();
		if (isExternalStorageMounted() && vehicleManager.loadSheets()) {
			this.vehicleNames = vehicleManager.getSheetNames();
			this.vehicleSheetIds = vehicleManager.getSheetIds();
		}

		this.currentSheet = vehicleManager.getCurrentSheet();		
				
		if(!settings.getBoolean("dont_show_test_advice", false)) {
			showDialog(DIALOG_TEST_ADVICE);
		}

		if (settings.getBoolean("selected_mode", true)) {
			onClickTimedRunMode(null);
		} else {
			onClickPowerMode(null);
			maybeShowLocationDialog();
		}

		// Check if a calibration file is available
		if (!this.calibrationManager.isCalibrated()) {
			try {
				FileInputStream stream = openFileInput("calibration");
				this.calibrationManager.load(stream);
				stream.close();

				if (this.calibrationManager.isCalibrated()) {
					this.powerSensor.setCalibration(calibrationManager.getCalibrationPoints(),
							calibrationManager.getBaseline());
					this.timedRunSensor.setCalibration(calibrationManager.getCalibrationPoints(),
							calibrationManager.getBaseline());
				} else
					this.showDialog(DIALOG_POWER_RESULT_CALIBRATION_NEEDED);
			}
			catch (FileNotFoundException e) {
				this.showDialog(DIALOG_POWER_RESULT_CALIBRATION_NEEDED);
			} catch (IOException e) {
				Log.e("MEASURE",
						"Error while reading general calibration file : "
								+ e.getMessage());
				this.showDialog(DIALOG_POWER_RESULT_CALIBRATION_NEEDED);
			}
		}

		// Units are read again on every refresh, so changes made in the settings reach the
		// dashboard and the dialogs.
		this.accelUnit = unitsManager.getUnit("unit_accel");
		this.speedUnit = unitsManager.getUnit("unit_speed");
		this.distanceUnit = unitsManager.getUnit("unit_distance");
		this.powerUnit = unitsManager.getUnit("unit_power");
		this.torqueUnit = unitsManager.getUnit("unit_torque");

		dashboard.setUnits(this.speedUnit, this.accelUnit,
				this.distanceUnit);

		// With no vehicles the action bar shows a plain "no vehicle" title. Otherwise it switches
		// to a dropdown list of vehicles.
		if (vehicleManager.getSheets().size() == 0) {
			if(actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setTitle(R.string.no_vehicle);
			}
		} else {
			populateVehicleList();
		}
		
		updateMenuItems();
		if(this.accountPromptPending && ParseUser.getCurrentUser() == null) {
			startActivity(new Intent(this, Account.class));
		}
	}

	/**
	 * Builds one map per vehicle whose keys match the adapter's from-list. Index i pairs
	 * vehicleNames[i] with vehicleManager.getSheet(i). The avatar is either an image path string
	 * or a drawable id, and SimpleAdapter binds both kinds to the ImageView.
	 */
	private void populateVehicleList() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		
		for(int i = 0; i < this.vehicleNames.length; i++) {
			// Find vehicle details
			String avatarPath = getVehicleAvatar(i);
			Map<String, Object> item = new HashMap<String, Object>();

			item.put("title", vehicleNames[i]);
			item.put("description", buildVehicleDescription(i));

			if (avatarPath != null) {
				item.put("avatar", avatarPath);
			} else {
				item.put("avatar", R.drawable.vehicle_avatar);
			}
			
			items.add(item);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.image_title_description_spinner, 
				new String[] { "avatar", "title", "description" }, new int[] { R.id.image, R.id.title, R.id.description }); 
				

		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(adapter, this);
			// Preselects the current vehicle. The resulting navigation callback then matches the
			// selected index and is ignored.
			actionBar.setSelectedNavigationItem(findSelectedVehicleIndex());
		}
	}

	/**
	 * Joins the setup name and gear label with " - ". For example, setup "Track" and gear "3rd"
	 * give "Track - 3rd", a gear alone gives "3rd", and a missing sheet gives "".
	 */
	private String buildVehicleDescription(int index) {
		IVehicleSheet sheet = vehicleManager
				.getSheet(index);

		String string = "";
		if (sheet != null) {
			VehicleSetup setup = sheet.getSelectedSetup();
			VehicleGear gear = sheet.getSelectedGear();
			if (setup != null) {
				string += setup.getName();
			}
			if (gear != null) {
				if (string.length() > 0) {
					string += " - ";
				}
				string += gear
						.getLabel(getResources());
			}
		}
		return string;
	}

	private String getVehicleAvatar(int index) {
		IVehicleSheet sheet = vehicleManager
				.getSheet(index);

		if (sheet != null) {
			return storage.getAvatarPath(sheet);
		} else {
			return null;
		}
	}

	/**
	 * A null id clears the selection and leaves currentSheet null.
	 */
	private void selectVehicleSheet(String sheetId) {
		currentSheet = null;

		if (sheetId != null) {
			vehicleManager.selectSheet(sheetId);
			currentSheet = vehicleManager.getCurrentSheet();
		}
	}
	
	/**
	 * Returns the position of the current sheet among the loaded ids, or -1 when no ids are loaded
	 * or none matches.
	 */
	private int findSelectedVehicleIndex() {
		if(this.vehicleSheetIds != null) {
			for(int i = 0; i < this.vehicleSheetIds.length; i++) {
				if(this.vehicleSheetIds[i].equals(currentSheet.getUniqueId())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Copies the raw zip resource into the folder. Directory entries become folders, and each file
	 * entry is read fully into memory before being written. ZipInputStream.read returns -1 at the
	 * end of the current entry, not of the whole archive. Any IOException stops the extraction and
	 * is logged.
	 */
	private void unzipBundledFiles(String folder) {
		ZipInputStream input = new ZipInputStream(getResources().openRawResource(
				R.raw.example));

		try {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					File dir = new File(folder, entry.getName());
					dir.mkdirs();
				} else {
					FileOutputStream output = new FileOutputStream(folder + File.separator
							+ entry.getName());
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int count;
					while ((count = input.read(buffer)) != -1) {
						stream.write(buffer, 0, count);
					}
					output.write(stream.toByteArray());
					output.close();
				}
			}

			input.close();
		} catch (IOException e) {
			Log.e("MEASURE",
					"Error while unziping bundled files : " + e.getMessage());
		}
	}

	/**
	 * Asks for a weather update only when location use is on, correction is on, and the stored
	 * weather needs updating.
	 */
	private void maybeShowLocationDialog() {
		if(this.parameters.isLocationEnabled() && this.parameters.isCorrectionEnabled() && this.parameters.isWeatherUpdateNeeded()) {
			showDialog(DIALOG_WEATHER_UPDATE_MODE);
		}
	}
	
	/**
	 * The same three weather conditions as maybeShowLocationDialog, plus power mode. It decides
	 * whether the weather menu entry is enabled.
	 */
	private boolean isDynoModeReady() {
		return (mode == DYNO_MODE) && this.parameters.isLocationEnabled() && this.parameters.isCorrectionEnabled() && this.parameters.isWeatherUpdateNeeded();
	}
	
	/**
	 * Passes only the sheet's unique id. This needs a current sheet, and the results menu entry is
	 * disabled while there is none.
	 */
	private void launchResults() {
		Intent intent = new Intent(this, Results.class);
		intent.putExtra("vehicle_sheet", currentSheet.getUniqueId());
		startActivity(intent);
	}

	private void launchVehicleInfo() {
		Intent intent = new Intent(this, VehicleInfo.class);
		// The sheet object itself goes into the intent, and creation=false opens the details
		// screen for an existing sheet.
		intent.putExtra("sheet", currentSheet);
		intent.putExtra("creation", false);
		startActivity(intent);
	}
	
	/**
	 * Any option picked in the survey allows sending.
	 */
	public void onClickSourceSurvey(View v) {
		sendButton.setEnabled(true);
	}

	/**
	 * Re-selecting the current position does nothing, which also absorbs the callback fired by
	 * setSelectedNavigationItem. If the newly chosen vehicle is BASIC while in power mode,
	 * onClickPowerMode shows its refusal toast and falls back to timed run.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		if(position != findSelectedVehicleIndex()) {
			selectVehicleSheet(vehicleSheetIds[position]);
			// A BASIC vehicle chosen in power mode is refused as a click on power mode is.
			if (mode == DYNO_MODE && currentSheet.getType().equals(ISheet.Type.BASIC))
				onClickPowerMode(null);
		}
		return true;
	}
	
	/**
	 * The weather entry is visible only in power mode and enabled only when isDynoModeReady holds.
	 * The results entry needs a selected vehicle.
	 */
	private void updateMenuItems() {
		if(this.optionsMenu != null) {
			this.optionsMenu.findItem(R.id.menu_item_update_meteo).setEnabled(isDynoModeReady());
			this.optionsMenu.findItem(R.id.menu_item_update_meteo).setVisible(mode == DYNO_MODE);
			this.optionsMenu.findItem(R.id.menu_item_results).setEnabled(currentSheet != null);
		}
	}
}
