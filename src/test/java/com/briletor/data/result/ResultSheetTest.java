/*
 * Drives the app's calibration and live speed tracking through Robolectric's shadow sensor manager
 * with made-up accelerometer events, then builds result sheets from the tracker and checks them
 * against closed-form kinematics. setUp rebuilds the AppStorage singleton and registers one
 * accelerometer. It then wires SpecificCalibration and LiveSpeedTracker to a handler whose
 * callback answers every call with null. Each test first calls run(): a still phase so calibration
 * settles, then tracker start and the acceleration phases. measure() then turns the tracker's data
 * into a sheet of the requested type. The shared time field keeps event timestamps increasing
 * across phases and across repeated runs within one test.
 */
package com.briletor.data.result;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.briletor.calibration.CalibrationCallback;
import com.briletor.calibration.CalibrationMessageHandler;
import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.SpecificCalibration;
import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;
import com.briletor.data.ParametersManager;
import com.briletor.data.UnitsManager;
import com.briletor.data.WeatherConditions;
import com.briletor.data.vehicle.BasicVehicleSheet;
import com.briletor.data.vehicle.ExpertVehicleSheet;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleGear;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Result sheets computed from runs measured by the app's own sensor classes, fed with
 * accelerometer events (phone upright: y carries gravity, -z is forward).
 */
@RunWith(RobolectricTestRunner.class)
public class ResultSheetTest
{
	private Application app;
	private AppStorage storage;
	private ShadowSensorManager sensors;
	private SpecificCalibration calibration;
	private LiveSpeedTracker tracker;
	private long time;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Clears the static singleton field so the next getInstance call builds a new storage
		// bound to this test's application rather than returning an earlier one.
		ReflectionHelpers.setStaticField(AppStorage.class, "instance", null);
		storage = AppStorage.getInstance(app);
		storage.setAppDir(app.getFilesDir().getPath());
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		// send() takes element 0 of the accelerometer list, so at least this one sensor must be
		// registered before any event is sent.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The dynamic proxy answers every CalibrationCallback method with null; that suits void
		// methods, but a method with a primitive return type would throw when the proxy is called.
		CalibrationCallback callback = (CalibrationCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CalibrationCallback.class }, (proxy, method, args) -> null);
		CalibrationMessageHandler handler = new CalibrationMessageHandler(callback);
		calibration = new SpecificCalibration(handler, manager, 0);
		tracker = new LiveSpeedTracker(handler, manager, 0);
		tracker.setView(new View(app));
	}

	/**
	 * Nanoseconds between still samples: 10 ms, or 100 Hz, so the 120 still samples cover 1.2 s.
	 * JUnit builds a new instance per test, so the slow test's 40 ms does not carry over to other
	 * tests.
	 */
	private long stillStep = 10000000L;

	/**
	 * Sends count events of constant forward acceleration in m/s2, stepNs apart; time moves on
	 * after each event, so the next phase starts one step after the last sample.
	 */
	private void send(int count, double forward, long stepNs)
	{
		for (int i = 0; i < count; i++, time += stepNs)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
					.setValues(new float[] { 0f, 9.81f, (float) -forward }).setTimestamp(time).build());
	}

	/** The still second, then the trip phases {count, acceleration, step ns}. */
	private void run(IVehicleSheet vehicle, double[]... phases)
	{
		calibration.start();
		send(120, 0, stillStep);
		// The still phase must leave calibration stable, and startCalibration must accept it,
		// before the tracker is started; otherwise the run is not measured.
		assertTrue(calibration.isStable());
		assertTrue(tracker.startCalibration(calibration, vehicle, storage));
		tracker.start();
		for (double[] phase : phases)
			send((int) phase[0], phase[1], (long) phase[2]);
	}

	/**
	 * Power sheets need initialize() before the vehicle is set. The timestamp is in seconds since
	 * the epoch; the save test shifts it by 60 to order two results.
	 */
	private IResultSheet measure(ISheet.Type type, IVehicleSheet vehicle)
	{
		IResultSheet sheet = ResultSheetMgr.createSheet(type, storage);
		if (sheet instanceof APowerResultSheet)
			((APowerResultSheet) sheet).initialize();
		sheet.setVehicleSheet(vehicle);
		sheet.load(tracker, calibration, storage);
		sheet.setTimestamp(System.currentTimeMillis() / 1000L);
		return sheet;
	}

	@Test
	public void timedRunGivesTheTimesAndSpeedsOfConstantAcceleration() throws Exception
	{
		// 2400 samples at 10 ms give 24 s at 4 m/s2, covering 0.5 × 4 × 24² = 1152 m, past the
		// 1000 m the last distance needs (reached at sqrt(500) ≈ 22.4 s).
		run(new BasicVehicleSheet(), new double[] { 2400, 4, 10000000L });
		BasicResultSheet sheet = (BasicResultSheet) measure(ISheet.Type.BASIC, new BasicVehicleSheet());
		sheet.setUnits(UnitsManager.EDistance.METER, UnitsManager.ESpeed.KPH);
		// a = 4 m/s2: t(v) = v / a, t(d) = sqrt(2 d / a), v(d) = a t(d)
		assertEquals(100 / 3.6 / 4, sheet.getSpeedAccelTime(), 0.02);
		// From t = sqrt(2d/a), sqrt(50) s is 100 m, sqrt(200) s is 400 m and sqrt(500) s is 1000
		// m.
		assertEquals(Math.sqrt(50), sheet.getDistance1Time(), 0.02);
		assertEquals(Math.sqrt(200), sheet.getDistance2Time(), 0.02);
		// Speed at 400 m: 4 × 14.14 s = 56.6 m/s, × 3.6 = 203.6 km/h.
		assertEquals(4 * Math.sqrt(200) * 3.6, sheet.getDistance2Speed(), 0.3);
		assertEquals(Math.sqrt(500), sheet.getDistance3Time(), 0.02);
		assertEquals(4 * Math.sqrt(500) * 3.6, sheet.getDistance3Speed(), 0.3);
		assertTrue(sheet.isComplete());
		assertTrue(sheet.isSynced());
		assertTrue(sheet.isLocked());
		assertEquals(0, sheet.getFlags());
		assertEquals(3, sheet.getState());

		// Imperial units: 60 mph and a quarter mile
		sheet.setUnits(UnitsManager.EDistance.FOOT, UnitsManager.ESpeed.MPH);
		// The same stored run is re-read in new units: 60 mph = 96.56 km/h = 26.82 m/s, reached
		// after 6.71 s; a quarter mile of 1320 ft is 402.3 m, covered in about 14.18 s.
		assertEquals(60 * 1.609344 / 3.6 / 4, sheet.getSpeedAccelTime(), 0.02);
		assertEquals(Math.sqrt(2 * 1320 * 0.3048 / 4), sheet.getDistance3Time(), 0.02);
	}

	@Test
	public void slowSensorRunStoppedShortIsIncompleteAndNotSynced()
	{
		// A sensor of 25 Hz (the tracker's low-rate mode), 3 s at 4 m/s2 (43 km/h), then braking
		stillStep = 40000000L;
		// The still phase lasts 120 × 40 ms = 4.8 s here. The run then tops out at 75 × 0.04 s × 4
		// = 12 m/s, and 25 samples at -6 m/s2 take 6 m/s off, so 100 km/h is never reached.
		run(new BasicVehicleSheet(), new double[] { 75, 4, 40000000L }, new double[] { 25, -6, 40000000L });
		BasicResultSheet sheet = (BasicResultSheet) measure(ISheet.Type.BASIC, new BasicVehicleSheet());
		assertFalse(sheet.isComplete());
		assertTrue(Double.isNaN(sheet.getSpeedAccelTime()));
		assertFalse(sheet.isSynced());
		assertFalse(sheet.isLocked());
		assertEquals(-1, sheet.getFlags());
	}

	/**
	 * 1100 kg in all, drag area 0.6 m², 205/55 R16 tyres, final ratio 3.0 and a gear 3 of ratio
	 * 1.2; the power test's hand arithmetic reuses each number and ties transmission type 1 to an
	 * efficiency of 0.87.
	 */
	private ExpertVehicleSheet expertVehicle()
	{
		ExpertVehicleSheet vehicle = new ExpertVehicleSheet();
		vehicle.setName("Test car");
		vehicle.getParameter("Weight").setValue(1000.0);
		vehicle.getParameter("AddedWeight").setValue(100.0);
		vehicle.getParameter("SCX").setValue(0.6);
		vehicle.getParameter("TireDim").setValue("205/55 R16");
		vehicle.getParameter("FinalRatio").setValue(3.0);
		vehicle.getParameter("TransmissionType").setValue(Integer.valueOf(1));
		vehicle.getParameter("StartRev").setValue(1000.0);
		vehicle.addGear(VehicleGear.GearNumber.GEAR_NUMBER_3, 1.2, storage.getPrefs());
		return vehicle;
	}

	@Test
	public void powerRunMatchesHandComputationAndCorrection() throws Exception
	{
		ExpertVehicleSheet vehicle = expertVehicle();
		// 2700 samples at 10 ms are 27 s at 3 m/s2, covering 0.5 × 3 × 27² = 1093.5 m, past the
		// 1000 m where the peak is read.
		run(vehicle, new double[] { 2700, 3, 10000000L });
		APowerResultSheet sheet = (APowerResultSheet) measure(ISheet.Type.EXPERT, vehicle);
		long now = sheet.getTimestamp() * 1000L;
		// 30 °C and 950 hPa, as the density below shows; stamped with the result's own time, so
		// the weather is current.
		WeatherConditions weather = new WeatherConditions(30, 950, 40, now, true);
		sheet.setCorrectionDisabled(true);
		sheet.setWeatherConditions(weather);
		assertTrue(sheet.isComplete());
		assertFalse(sheet.isWeatherOutOfDate());

		// Peak at the end of the run (1000 m): v = sqrt(2 a d)
		double v = sheet.getSpeeds()[sheet.getTimes().length - 1] / 3.6;
		// sqrt(6000) ≈ 77.46 m/s, about 279 km/h.
		assertEquals(Math.sqrt(2 * 3 * 1000), v, 0.2);
		// Dry-air density from the ideal gas law: 95000 Pa / (287.05 × 303.15 K) ≈ 1.092 kg/m³.
		double rho = 950 * 100 / (287.05 * 303.15);
		// Inertia 3300 N, drag 0.5 × 1.092 × 0.6 × 6000 ≈ 1965 N and rolling resistance 0.015 ×
		// 1100 × g ≈ 162 N: about 5427 N, hence roughly 483 kW once divided by the 0.87
		// efficiency.
		double force = 1100 * 3 + 0.5 * rho * 0.6 * v * v + 0.015 * 1100 * 9.80665;
		double power = force * v / 0.87 / 1000;
		// Wheel diameter 406.4 + 225.5 = 631.9 mm, circumference 1.985 m: 39.0 rev/s, 2341 rpm at
		// the wheel, × 3.6 overall ratio ≈ 8428 rpm.
		double rpm = v / (Math.PI * (16 * 25.4 + 2 * 205 * 0.55) / 1000) * 60 * 1.2 * 3.0;
		assertEquals(power, sheet.getPower(), power * 0.005);
		assertEquals(rpm, sheet.getPowerRev(), 2);
		// Torque is power over angular speed: 483 kW / 882.6 rad/s ≈ 547 N·m.
		assertEquals(power * 1000 / (rpm * 2 * Math.PI / 60), sheet.getTorque(), 1);
		// Both peaks fall at the last sample, where the drag-laden force, and with it torque and
		// power, is largest.
		assertEquals(sheet.getPowerRev(), sheet.getTorqueRev());

		// The chosen norm's factor multiplies power and torque
		double raw = sheet.getPower(), rawTorque = sheet.getTorque();
		sheet.setCorrection(ParametersManager.ECorrection.SAE_J1349);
		sheet.setCorrected(true);
		double factor = ParametersManager.ECorrection.SAE_J1349.getFactor(weather);
		assertEquals(raw * factor, sheet.getPower(), 1e-6);
		assertEquals(rawTorque * factor, sheet.getTorque(), 1e-6);
		assertTrue(sheet.isCorrectionEnabled());

		// Editing the result's own parameters recomputes it; the vehicle keeps its values
		sheet.getParameter("TransmissionType").setValue(Integer.valueOf(0));
		// Drops the cached results so the next getPower recomputes with the edited parameter.
		sheet.clearCache();
		// Power is force × speed / efficiency, so type 0's efficiency of 0.90 scales the corrected
		// power by 0.87 / 0.90 ≈ 0.967.
		assertEquals(raw * factor * 0.87 / 0.90, sheet.getPower(), 1e-6);
		assertEquals(Integer.valueOf(1), vehicle.getParameter("TransmissionType").getValue());

		// Weather stamped three hours before the result counts as out of date.
		sheet.setWeatherConditions(new WeatherConditions(30, 950, 40, now - 3 * 3600 * 1000L, true));
		assertTrue(sheet.isWeatherOutOfDate());
	}

	@Test
	public void savedResultsLoadBackAndAreListedBySetup() throws Exception
	{
		ExpertVehicleSheet vehicle = expertVehicle();
		run(vehicle, new double[] { 2700, 3, 10000000L });
		APowerResultSheet sheet = (APowerResultSheet) measure(ISheet.Type.EXPERT, vehicle);
		sheet.setCorrected(true);
		// Set on the result's own parameters, so the saved file has to carry them to give the same
		// power on reload.
		sheet.getParameter("Pressure").setValue(980.0);
		String dir = storage.getSheetDir(vehicle);
		File file = ResultSheetMgr.save(dir, sheet);
		// Expert results are saved as .per1 and basic ones as .per.
		assertTrue(file.getName().endsWith(".per1"));

		APowerResultSheet loaded = (APowerResultSheet) ResultSheetMgr.load(file, true, false, storage);
		assertEquals(sheet.getPower(), loaded.getPower(), 1e-9);
		assertEquals(sheet.getTorqueRev(), loaded.getTorqueRev());
		assertEquals(sheet.getTimestamp(), loaded.getTimestamp());
		assertEquals(1.2, loaded.getGear().getRatio(), 0);
		assertEquals(vehicle.getSelectedSetup().getId(), loaded.getVehicleSetup().getId());
		assertEquals("Test car", loaded.getVehicleSheet().getName());
		assertTrue(loaded.isCorrectionEnabled());

		// CSV export reads back to the same values
		String csv = ResultSheetMgr.exportData(storage.getExportsDir(), loaded, vehicle, app);
		ExpertResultSheet fromCsv = new ExpertResultSheet(storage);
		FileInputStream in = new FileInputStream(csv);
		fromCsv.readCsv(in);
		in.close();
		assertEquals(sheet.getPower(), fromCsv.getPower(), 1e-6);

		// A timed run in the same folder; its type comes from the file whatever the caller guessed
		run(vehicle, new double[] { 2400, 4, 10000000L });
		IResultSheet basic = measure(ISheet.Type.BASIC, vehicle);
		// One minute after the power result, so it is listed as the newest.
		basic.setTimestamp(sheet.getTimestamp() + 60);
		File basicFile = ResultSheetMgr.save(dir, basic);
		assertTrue(basicFile.getName().endsWith(".per"));
		assertTrue(ResultSheetMgr.load(basicFile, true, false, storage) instanceof BasicResultSheet);

		ResultSheetMgr results = new ResultSheetMgr(vehicle, storage);
		String setupId = vehicle.getSelectedSetup().getId();
		// Both files belong to the selected setup; an unknown setup id lists none.
		assertEquals(2, results.getResultCount(setupId));
		assertEquals(0, results.getResultCount("other"));
		// Index 0 is the newest result, and index 1 is the power result saved a minute earlier.
		IResultSheet newest = results.getResult(0, setupId);
		assertTrue(newest instanceof BasicResultSheet);
		assertTrue(newest.isComplete());
		assertEquals(sheet.getPower(), ((APowerResultSheet) results.getResult(1, setupId)).getPower(), 1e-9);
	}
}
