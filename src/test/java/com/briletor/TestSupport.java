package com.briletor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.briletor.data.AppStorage;
import com.briletor.data.vehicle.VehicleSheetMgr;
import com.parse.LocalParseStore;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Field;

/** What the tests share: a fresh process state, and an accelerometer the tests move. */
public final class TestSupport {
	static long time;

	/** Forgets the app's per-process singletons, so each test runs with its own application. */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] { AppStorage.class, VehicleSheetMgr.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		LocalParseStore.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app folder on the external storage, made and set as AppStorage's. */
	public static File appDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "BrileTor");
		dir.mkdirs();
		AppStorage.getInstance(RuntimeEnvironment.getApplication()).setAppDir(dir.getPath());
		return dir;
	}

	/** The context's sensor manager, given an accelerometer. */
	public static ShadowSensorManager accelerometer(Context context) {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		return sensors;
	}

	/** Sends count readings, 10 ms apart, then runs what they posted to the main thread. */
	public static void feed(Context context, int count, float x, float y, float z) {
		ShadowSensorManager sensors = accelerometer(context);
		for (int i = 0; i < count; i++) {
			time += 10000000L;
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
					.setValues(new float[] { x, y, z }).setTimestamp(time).build());
		}
		idle();
	}

	/** Signs up and logs in the user "driver". */
	public static void signUpDriver() {
		ParseUser user = new ParseUser();
		user.setUsername("driver");
		user.setPassword("secret");
		user.setEmail("driver@example.com");
		user.signUpInBackground(new SignUpCallback() {
			public void done(ParseException e) {
			}
		});
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
