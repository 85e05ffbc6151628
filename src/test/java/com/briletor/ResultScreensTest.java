/*
 * Checks the results list, the result value, curve and parameter screens, and web sharing, against
 * results that the app's own sensor classes measured from simulated accelerometer events. setUp
 * saves an expert car weighing 1000 with a Stock setup and an added Track setup, in an app folder
 * inside the files folder. measure calibrates on 120 still events, runs the tracker at 4 m/s²,
 * builds a result sheet of the given type under the chosen setup and saves it in the car's folder.
 * Tests then open screens through intents carrying the car id and the result path, and reload
 * saved files to check that each action rewrote them.
 */
package com.briletor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briletor.calibration.CalibrationCallback;
import com.briletor.calibration.CalibrationMessageHandler;
import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.SpecificCalibration;
import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;
import com.briletor.data.UnitsManager;
import com.briletor.data.result.APowerResultSheet;
import com.briletor.data.result.AResultSheet;
import com.briletor.data.result.BasicResultSheet;
import com.briletor.data.result.IResultSheet;
import com.briletor.data.result.ResultSheetMgr;
import com.briletor.data.vehicle.ExpertVehicleSheet;
import com.briletor.data.vehicle.SheetParameter;
import com.briletor.data.vehicle.VehicleGear;
import com.briletor.data.vehicle.VehicleSetup;
import com.briletor.data.vehicle.VehicleSheetMgr;
import com.parse.LocalParseStore;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.DecimalFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Results list, result screens, result parameters and web sharing, on runs the app measured and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultScreensTest {
	private Application app;
	private AppStorage storage;
	private ExpertVehicleSheet car;
	private VehicleSetup stock, track;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		storage = AppStorage.getInstance(app);
		storage.setAppDir(app.getFilesDir().getPath());
		// External storage is reported as mounted, so the sharing actions can write their files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		car = new ExpertVehicleSheet();
		car.setName("Car");
		car.getParameter("Weight").setValue(1000.0);
		stock = car.getSetups().get(0);
		car.addSetup(track = new VehicleSetup("Track", null, null));
		VehicleSheetMgr.getInstance(app).save(car);
	}

	/** A run at 4 m/s2 measured by the app's sensor classes (events 10 ms apart), saved under setup. */
	private File measure(ISheet.Type type, VehicleSetup setup, long timestamp, int events) throws Exception {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		TestSupport.accelerometer(app);
		// A proxy answers every callback call with null, so the handler's messages reach no
		// screen.
		CalibrationMessageHandler handler = new CalibrationMessageHandler((CalibrationCallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { CalibrationCallback.class }, (p, m, a) -> null));
		SpecificCalibration calibration = new SpecificCalibration(handler, manager, 0);
		LiveSpeedTracker tracker = new LiveSpeedTracker(handler, manager, 0);
		tracker.setView(new View(app));
		calibration.start();
		TestSupport.feed(app, 120, 0, 9.81f, 0);
		// Calibration must succeed on the still events before the tracker can start.
		assertTrue(tracker.startCalibration(calibration, car, storage));
		tracker.start();
		TestSupport.feed(app, events, 0, 9.81f, -4);
		tracker.stop();
		IResultSheet sheet = ResultSheetMgr.createSheet(type, storage);
		// Only power sheets need initialize before they load the run.
		if (sheet instanceof APowerResultSheet)
			((APowerResultSheet) sheet).initialize();
		// The setup is stored as the car's selected one before the sheet takes the car, so the
		// result is filed under that setup, which the list grouping and setup checks read back.
		car.saveSelectedSetup(setup, storage.getPrefs());
		sheet.setVehicleSheet(car);
		sheet.load(tracker, calibration, storage);
		sheet.setTimestamp(timestamp);
		return ResultSheetMgr.save(storage.getSheetDir(car), sheet);
	}

	private File measure(ISheet.Type type, long timestamp) throws Exception {
		// 2400 events at 10 ms are 24 s of acceleration, a complete run.
		return measure(type, stock, timestamp, 2400);
	}

	private Intent intent(Class<?> c, File result) {
		return new Intent(app, c).putExtra("vehicle_sheet", car.getUniqueId()).putExtra("result_sheet", result.getPath());
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static File stream(Intent send) {
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared file is read back from the path of the stream URI and must exist.
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.exists());
		return file;
	}

	private static Bitmap png(File f) throws Exception {
		byte[] bytes = Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static IResultSheet load(File f) {
		// Files ending in .per are loaded with the flag set that such results need.
		return ResultSheetMgr.load(f, true, f.getName().endsWith(".per"), AppStorage.getInstance(null));
	}

	/** Long-presses a row of the list and clicks an item of the contextual menu. */
	private static void action(Results results, int position, int item) {
		ListView list = results.getListView();
		// The long press is simulated with a freshly built row view, and the menu item is then
		// clicked through the action mode callback, as the list's contextual bar would do.
		list.getOnItemLongClickListener().onItemLongClick(list, results.adapter.getView(position, null, list), position, position);
		results.actionModeCallback.onActionItemClicked(results.actionMode, results.actionMode.getMenu().findItem(item));
	}

	@Test
	public void resultsListBySetupOpensDeletesMovesAndShares() throws Exception {
		File old = measure(ISheet.Type.BASIC, 1000), power = measure(ISheet.Type.EXPERT, 2000);
		File onTrack = measure(ISheet.Type.BASIC, track, 3000, 2400);
		Results results = Robolectric.buildActivity(Results.class,
				new Intent(app, Results.class).putExtra("vehicle_sheet", car.getUniqueId())).setup().get();
		// No store app: rating now opens nothing
		shadowOf(app).checkActivities(true);
		// With activity checking on, starting an unresolvable store intent opens nothing instead
		// of recording it; checking is turned off again afterwards.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		shadowOf(app).checkActivities(false);
		// Stock (2 results, newest first), then Track (1)
		assertEquals(5, results.adapter.getCount());
		// A list with a header opened over it keeps its separator and item rows of different types
		Robolectric.buildActivity(ResultParameters.class, intent(ResultParameters.class, power)).setup();
		// The five rows counted above are two setup headers and three results: Stock, power
		// (newest), old, Track, onTrack. Header and result rows must keep distinct view types.
		assertNotEquals(results.adapter.getItemViewType(0), results.adapter.getItemViewType(1));
		assertEquals("Stock", results.adapter.getItem(0));
		assertEquals("Track", results.adapter.getItem(3));

		// Row 1 is the newest Stock result, the power run saved at 2000.
		shadowOf(results.getListView()).performItemClick(1);
		Intent open = shadowOf(results).getNextStartedActivity();
		assertEquals(ResultValues.class.getName(), open.getComponent().getClassName());
		assertEquals(power.getAbsolutePath(), open.getStringExtra("result_sheet"));

		action(results, 2, R.id.menu_item_share_image);
		assertNotNull(png(stream(shadowOf(results).getNextStartedActivity())));
		action(results, 1, R.id.menu_item_share_data);
		// The shared data file is CSV whose header names the time column.
		assertTrue(new String(Files.readAllBytes(stream(shadowOf(results).getNextStartedActivity()).toPath())).contains("time (s)"));

		// Change setup: the old Stock result joins Track
		action(results, 2, R.id.menu_item_setup);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(track.getId(), load(old).getVehicleSetup().getId());
		// After the move, row 2 is the Track header: Stock now holds only the power run.
		assertTrue(results.adapter.getPosition(2).isSection());
		assertEquals(2, results.resultMgr.getResultCount(track.getId()));

		// Row 3 is Track's newest result, onTrack (3000). It is deleted, while old (1000) stays.
		action(results, 3, R.id.menu_item_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertNull(results.actionMode);
		assertFalse(onTrack.exists());
		assertTrue(old.exists());
		// Two headers and two results remain, and the deletion closed the action mode.
		assertEquals(4, results.adapter.getCount());
	}

	@Test
	public void setupActionOffersEverySetupAndMovesAResultToOneWithoutResults() throws Exception {
		File run = measure(ISheet.Type.BASIC, 1000);
		Results results = Robolectric.buildActivity(Results.class,
				new Intent(app, Results.class).putExtra("vehicle_sheet", car.getUniqueId())).setup().get();
		action(results, 1, R.id.menu_item_setup);
		// The dialog lists both setups, including the current one; Track is at index 1.
		assertEquals(2, dialog().getListView().getCount());
		assertEquals("Track", dialog().getListView().getItemAtPosition(1));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(track.getId(), load(run).getVehicleSetup().getId());
		// Stock is left as an empty section, then Track and its result
		assertEquals(3, results.adapter.getCount());
		// An empty Stock header is still listed: row 0 is Stock, row 1 is Track, row 2 is the
		// result.
		assertEquals("Track", results.adapter.getItem(1));
		assertFalse(results.adapter.getPosition(2).isSection());
	}

	@Test
	public void resultScreenShowsValuesAndCurveAndRunsItsMenu() throws Exception {
		File f = measure(ISheet.Type.BASIC, 1000);
		ResultValues values = Robolectric.buildActivity(ResultValues.class, intent(ResultValues.class, f)).setup().get();
		BasicResultSheet sheet = (BasicResultSheet) load(f);
		// The value text must use the same #.## format as the loaded sheet's time.
		assertEquals(new DecimalFormat("#.##").format(sheet.getSpeedAccelTime()), text(values, R.id.txt_speed_accel_time_value));
		assertEquals(View.VISIBLE, values.findViewById(R.id.tvWebLink).getVisibility());
		assertNull(ShadowDialog.getLatestDialog()); // a locked result has no info dialog

		// The curve: the speed series (red) is drawn from the result's samples
		values.onClickShowCurve(null);
		ResultCurve curve = Robolectric.buildActivity(ResultCurve.class, shadowOf(values).getNextStartedActivity()).setup().get();
		View chart = curve.findViewById(R.id.chart_basic);
		assertEquals(View.GONE, curve.findViewById(R.id.chart_power).getVisibility());
		// Only the lower half of the laid-out chart is scanned (y from 245 to 489). More than 100
		// pure red pixels there show the speed series was drawn.
		chart.layout(0, 0, 700, 490);
		Bitmap bitmap = Bitmap.createBitmap(700, 490, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		int red = 0;
		for (int x = 0; x < 700; x++)
			for (int y = 245; y < 490; y++)
				red += (bitmap.getPixel(x, y) == Color.RED) ? 1 : 0;
		assertTrue(red > 100);

		shadowOf(values).clickMenuItem(R.id.menu_item_share_image);
		Bitmap image = png(stream(shadowOf(values).getNextStartedActivity()));
		// The shared image is 1000 pixels wide and taller than 700.
		assertTrue(image.getWidth() == 1000 && image.getHeight() > 700);
		shadowOf(values).clickMenuItem(R.id.menu_item_share_data);
		String csv = new String(Files.readAllBytes(stream(shadowOf(values).getNextStartedActivity()).toPath()));
		// Splitting before each line that starts with a digit gives the header part plus one part
		// per sample, so N samples give N + 1 parts.
		assertEquals(sheet.getTimes().length + 1, csv.split("\n(?=[0-9])", -1).length);

		// Change setup: the file is rewritten and the screen reloaded
		shadowOf(values).clickMenuItem(R.id.menu_item_setup);
		// indexOf(track) is 1. The file is rewritten, and the screen restarts itself on the same
		// path.
		shadowOf(dialog()).clickOnItem(car.getSetups().indexOf(track));
		assertEquals(track.getId(), load(f).getVehicleSetup().getId());
		assertEquals(f.getPath(), shadowOf(values).getNextStartedActivity().getStringExtra("result_sheet"));

		values = Robolectric.buildActivity(ResultValues.class, intent(ResultValues.class, f)).setup().get();
		shadowOf(values).clickMenuItem(R.id.menu_item_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertFalse(f.exists());
		assertTrue(values.isFinishing());
	}

	@Test
	public void infoDialogUntilDontShowAgainAndCorruptFileCloses() throws Exception {
		// 3 s only: incomplete, so not locked
		File f = measure(ISheet.Type.BASIC, stock, 1000, 300);
		// 300 events give a run too short to lock, so the info dialog shows.
		Robolectric.buildActivity(ResultValues.class, intent(ResultValues.class, f)).setup();
		AlertDialog info = dialog();
		assertTrue(info.isShowing());
		// The neutral answer is "don't show again": the second screen shows no new dialog, so the
		// latest one is still the same object.
		info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		ResultValues values = Robolectric.buildActivity(ResultValues.class, intent(ResultValues.class, f)).setup().get();
		assertSame(info, dialog());
		// The web link is hidden for this unlocked result.
		assertEquals(View.GONE, values.findViewById(R.id.tvWebLink).getVisibility());

		File corrupt = new File(storage.getSheetDir(car), "corrupt.per");
		FileWriter w = new FileWriter(corrupt);
		w.write("not a result");
		w.close();
		// Text that is not a result makes the screen show the corrupted-data toast and finish.
		values = Robolectric.buildActivity(ResultValues.class, intent(ResultValues.class, corrupt)).setup().get();
		assertEquals(app.getString(R.string.corrupted_data), ShadowToast.getTextOfLatestToast());
		assertTrue(values.isFinishing());
	}

	/** The header shows the power and its engine speed that the saved file computes to. */
	private APowerResultSheet shown(ResultParameters p, File f) {
		// The header is compared with the file reloaded from disk, so each edit is known to have
		// been both recomputed and saved.
		APowerResultSheet saved = (APowerResultSheet) load(f);
		assertEquals(UnitsManager.getInstance(storage.getPrefs()).formatValueWithUnit("unit_power", saved.getPower()),
				((TextView) p.parameterAdapter.getHeader().findViewById(R.id.txt_power)).getText().toString());
		assertEquals(Integer.toString(saved.getPowerRev()),
				((TextView) p.parameterAdapter.getHeader().findViewById(R.id.txt_power_rev)).getText().toString());
		return saved;
	}

	@Test
	public void resultParametersRecomputeAndSaveThePower() throws Exception {
		File f = measure(ISheet.Type.EXPERT, 1000);
		ResultParameters p = Robolectric.buildActivity(ResultParameters.class,
				new Intent(app, ResultParameters.class).putExtra("result_sheet", f.getPath())).setup().get();
		ListView list = p.getListView();
		APowerResultSheet before = shown(p, f);

		// Rows: header, correction (1: separator, 2 norm, 3 temperature...), gear (6, 7), method (8, 9 weight...)
		shadowOf(list).performItemClick(9);
		// The weight row opens the parameter editor for a result, and receiveResult plays the
		// editor's answer back with the new value.
		Intent edit = shadowOf(p).getNextStartedActivityForResult().intent;
		SheetParameter weight = (SheetParameter) edit.getSerializableExtra("parameter");
		assertEquals("Weight", weight.getName());
		weight.setValue(1500.0);
		shadowOf(p).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("parameter", weight));
		APowerResultSheet after = shown(p, f);
		// With the weight raised from 1000 to 1500, the same acceleration yields more than 10 %
		// more power.
		assertTrue(after.getPower() > before.getPower() * 1.1);

		shadowOf(list).performItemClick(3);
		SheetParameter temperature = (SheetParameter) (edit = shadowOf(p).getNextStartedActivityForResult().intent).getSerializableExtra("parameter");
		temperature.setValue(40.0);
		shadowOf(p).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("parameter", temperature));
		before = shown(p, f);
		// Row 2 chooses the correction norm, and item 1 makes the correction active, which changes
		// the power now that the temperature is 40.
		shadowOf(list).performItemClick(2);
		shadowOf(dialog()).clickOnItem(1);
		after = shown(p, f);
		assertEquals(1, after.getCorrection().ordinal());
		assertTrue(after.isCorrectionEnabled());
		assertNotEquals(before.getPower(), after.getPower(), 0.01);

		shadowOf(list).performItemClick(12);
		AlertDialog tire = dialog();
		((TireDimPicker) tire.findViewById(R.id.tireDimPicker)).setTireDim("255/40 R19");
		// A larger tire, 255/40 R19, covers more ground per turn, so the same road speed maps to a
		// lower engine speed.
		tire.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		before = after;
		after = shown(p, f);
		assertEquals("255/40 R19", after.getParameter("TireDim").getValue());
		assertTrue(after.getPowerRev() < before.getPowerRev());

		// Item 2 of row 14 rescales the power exactly by 0.90/0.82; for example, 100 becomes
		// 109.76.
		shadowOf(list).performItemClick(14);
		shadowOf(dialog()).clickOnItem(2);
		before = after;
		after = shown(p, f);
		assertEquals(before.getPower() * 0.90 / 0.82, after.getPower(), 0.01);

		shadowOf(list).performItemClick(7);
		edit = shadowOf(p).getNextStartedActivityForResult().intent;
		VehicleGear gear = (VehicleGear) edit.getSerializableExtra("gear");
		gear.setRatio(gear.getRatio() * 0.5);
		// Halving the gear ratio halves the engine speed of peak power, within 1.
		shadowOf(p).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("gear", gear));
		before = after;
		after = shown(p, f);
		assertEquals(before.getPowerRev() * 0.5, after.getPowerRev(), 1);
	}

	@Test
	public void webSharingSendsAndOpensTheResultAddress() throws Exception {
		// A signed-up driver is needed before sharing on the web.
		TestSupport.signUpDriver();
		ResultValues values = Robolectric.buildActivity(ResultValues.class,
				intent(ResultValues.class, measure(ISheet.Type.BASIC, 1000))).setup().get();

		// The settings query fails: the upload error toast, and the wait dialog is gone
		shadowOf(values).clickMenuItem(R.id.menu_item_share_web);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		// Runs main-looper tasks one at a time until the upload assigns a result id. Going offline
		// only then makes the following settings query fail.
		while (((AResultSheet) values.resultSheet).getResultId() == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		LocalParseStore.setOffline(true);
		TestSupport.idle();
		assertEquals(app.getString(R.string.uploading_result_error), ShadowToast.getTextOfLatestToast());
		// The failure dismisses the loading dialog and shows the upload error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		LocalParseStore.setOffline(false);

		shadowOf(values).clickMenuItem(R.id.menu_item_share_web);
		TestSupport.idle();
		String address = "https://results.example.com/results/" + ((AResultSheet) values.resultSheet).getResultId();
		assertNotNull(((AResultSheet) values.resultSheet).getResultId());
		// The send intent arrives wrapped as the chooser's EXTRA_INTENT. Its text begins with the
		// result address on its own line.
		Intent send = shadowOf(values).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(address + "\n"));

		// The web link opens the same address in a view intent.
		values.onClickWebLink(null);
		TestSupport.idle();
		Intent view = shadowOf(values).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(address, view.getDataString());
	}
}
