/*
 * Drives the calibration screen through its eight still orientations and a ninth verification step
 * using simulated accelerometer events, then checks what the screen saves. setUp registers an
 * accelerometer with the shadow sensor manager and points AppStorage at a fresh temporary folder.
 * run opens the screen through its intent action, optionally accepts the advice dialog, and calls
 * hold once for each step. Every reading carries a gain of 1.02 and fixed per-axis offsets. A
 * passing run must therefore load back with a z baseline of 0.3, while a verification reading of 5
 * instead of G fails the calibration, saves no file and shows the failure dialog.
 */
package com.briletor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.briletor.calibration.GeneralCalibration;
import com.briletor.data.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {
	/**
	 * One g, so that STEPS and the verification reading match what a phone at rest would report.
	 */
	static final float G = SensorManager.GRAVITY_EARTH;
	// Still orientations of steps 0 to 7, as the instructions place the phone.
	static final float[][] STEPS = { {0, 0, G}, {0, 0, -G}, {0, 0, -G}, {0, 0, G}, {G, 0, 0}, {-G, 0, 0}, {0, G, 0}, {0, -G, 0} };
	ShadowSensorManager sensors;
	Sensor accel;
	AppStorage storage;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
		sensors = shadowOf(sm);
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accel);
		storage = AppStorage.getInstance(RuntimeEnvironment.getApplication());
		storage.setAppDir(Files.createTempDirectory("app").toString());
	}

	// A sensor reading with a gain of 1.02 and offsets that the calibration must take out.
	void hold(Calibrate a, int step, float[] g) {
		// Idling ten seconds of main-looper time lets any delayed transition to this step run
		// before the image level and the instruction text are checked against the step number.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(step, a.stepImage.getDrawable().getLevel());
		assertEquals(a.instructions[step], a.instructionView.getText().toString());
		// Two events one second apart (timestamps 0 and 1e9 ns). Step 0, with g = (0, 0, G), sends
		// (0.1, -0.2, 1.02·G + 0.3 ≈ 10.30).
		for (int i = 0; i < 2; i++)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(i * 1000000000L)
					.setValues(new float[] { g[0] * 1.02f + 0.1f, g[1] * 1.02f - 0.2f, g[2] * 1.02f + 0.3f }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	Calibrate run(boolean advice, float verifyZ) {
		// The preference holds the opposite of advice: run(true, …) writes false so the advice
		// dialog appears, and run(false, …) skips it.
		storage.getPrefs().edit().putBoolean("dont_show_calibration_advice", !advice).commit();
		// The saved calibration from an earlier run is removed, so the existence checks below see
		// only what this run writes.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "calibration").delete();
		Intent intent = new Intent("com.briletor.intent.CALIBRATION");
		// Confirms that the manifest maps the action to Calibrate before the same intent starts
		// the activity.
		assertEquals(Calibrate.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		Calibrate a = Robolectric.buildActivity(Calibrate.class, intent).setup().get();
		if (advice) {
			// Accepting the advice must flip the preference to true, as checked just after, so the
			// advice is not shown again.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(storage.getPrefs().getBoolean("dont_show_calibration_advice", false));
		}
		for (int step = 0; step < 8; step++)
			hold(a, step, STEPS[step]);
		// Step 8 is the verification reading. With verifyZ = G, the corrected z is G again; with
		// 5, it is far from G and the calibration is rejected.
		hold(a, 8, new float[] { 0, 0, verifyZ });
		return a;
	}

	@Test
	public void passedCalibrationIsSavedAndLoads() throws Exception {
		Calibrate a = run(true, G);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		GeneralCalibration loaded = new GeneralCalibration(null, null, 0);
		loaded.load(new FileInputStream(new File(a.getFilesDir(), "calibration")));
		assertTrue(loaded.isCalibrated());
		// 0.3 is the z offset that hold adds to every reading.
		assertEquals(0.3, loaded.getBaseline().z, 1e-4);
		// logs[0] takes the first log file the directory lists and expects it to contain the
		// acceptance line written by a passed calibration.
		File[] logs = new File(storage.getLogsDir()).listFiles();
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Calibration acceptee"));
	}

	@Test
	public void verificationFarFromGSavesNothing() {
		Calibrate a = run(false, 5);
		assertFalse(new File(a.getFilesDir(), "calibration").exists());
		assertEquals(a.getString(R.string.calibration_ko), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
