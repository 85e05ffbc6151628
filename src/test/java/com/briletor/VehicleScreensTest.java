/*
 * Drives the vehicle list, VehicleInfo and its editor activities through Robolectric, and checks
 * both the rows shown and the sheet read back from storage. Each test starts from reset singletons
 * and a fresh app folder. It opens activities fully set up and simulates taps, menu clicks and
 * dialog buttons. Editors started for a result are run by edit(), which returns their result to
 * the caller. The row helpers read the info field, so openSheet, or an explicit assignment to
 * info, must come before them.
 */
package com.briletor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briletor.data.AppStorage;
import com.briletor.data.vehicle.ExpertVehicleSheet;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleSheetMgr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issues 7 and 8: the Vehicles screen, VehicleInfo and its editors. */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {
	/**
	 * The sheet openSheet saved; reloaded() looks it up again by its unique id.
	 */
	private ExpertVehicleSheet sheet;
	/**
	 * The VehicleInfo under test; row, click, longClick and text all go through its
	 * sectionedAdapter.
	 */
	private VehicleInfo info;

	@Before
	public void setUp() throws Exception {
		// Resetting first matters: appDir calls AppStorage.getInstance, which would otherwise hand
		// back the previous test's instance.
		TestSupport.reset();
		TestSupport.appDir();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views and options menu
	 * exist. A null intent is accepted, as for Vehicles.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Runs the editor the activity started last, lets edit act on it and feeds its result back. */
	private <T extends Activity> T edit(Activity from, Class<T> c, int requestCode, Editor<T> edit) {
		// Takes the next recorded start-for-result, so consecutive calls see the started editors
		// in order.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(c.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// The editor is built from the exact intent the activity sent, so it receives the same
		// extras the app passed.
		T editor = open(c, started.intent);
		edit.run(editor);
		// The lambda must end the editor with finish; otherwise its result code and intent are not
		// final.
		assertTrue(editor.isFinishing());
		// receiveResult finds the request code recorded for this intent and delivers the editor's
		// result to from's onActivityResult.
		shadowOf(from).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	/**
	 * Single-method interface, so tests can pass the editor steps as a lambda.
	 */
	interface Editor<T> {
		void run(T editor);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the button's handler posted to the main thread before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The list row of item index in section, or the header for section -1. */
	private int row(int section, int index) {
		// The search starts after row 0, and any pair not found returns 0. This is how section -1
		// reaches the header row.
		for (int i = 1; i < info.sectionedAdapter.getCount(); i++) {
			SectionedListPosition p = info.sectionedAdapter.getPosition(i);
			if (p.getSection() == section && Integer.valueOf(index).equals(p.getIndex()))
				return i;
		}
		return 0;
	}

	private View click(int section, int index) {
		ListView list = info.getListView();
		int row = row(section, index);
		// The row view comes from the adapter rather than from the list's children. The row number
		// serves as both position and id.
		View view = info.sectionedAdapter.getView(row, null, list);
		list.performItemClick(view, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private void longClick(int section, int index) {
		ListView list = info.getListView();
		int row = row(section, index);
		// Calls the long-click listener directly. Nothing is idled afterwards, so the test sees
		// the listener's immediate effect.
		list.getOnItemLongClickListener().onItemLongClick(list, info.sectionedAdapter.getView(row, null, list), row, row);
	}

	@SuppressWarnings("unchecked")
	private String text(int section, int index, String key) {
		// Each row item is a string map; tests read the displayed text under the key "value".
		return ((Map<String, String>) info.sectionedAdapter.getItem(row(section, index))).get(key);
	}

	private IVehicleSheet reloaded() {
		// A new manager, not getInstance, so the sheets are read from storage rather than from the
		// singleton's memory.
		VehicleSheetMgr mgr = new VehicleSheetMgr(RuntimeEnvironment.getApplication());
		assertTrue(mgr.loadSheets());
		return mgr.getSheet(sheet.getUniqueId());
	}

	private void openSheet() {
		sheet = new ExpertVehicleSheet();
		VehicleSheetMgr.getInstance(RuntimeEnvironment.getApplication()).save(sheet);
		// With creation false, VehicleInfo is in edit mode. The tests below see each change in
		// reloaded() without pressing OK.
		info = open(VehicleInfo.class, new Intent().putExtra("sheet", sheet).putExtra("creation", false));
	}

	@Test
	public void createdVehicleIsSavedOnOkAndListed() {
		Vehicles vehicles = open(Vehicles.class, null);
		assertEquals(0, vehicles.getListView().getCount());
		shadowOf(vehicles).clickMenuItem(R.id.menu_item_new_expert);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(vehicles).getNextStartedActivityForResult();
		assertTrue(started.intent.getBooleanExtra("creation", false));
		info = open(VehicleInfo.class, started.intent);
		// Section -1 is the header; tapping it starts EditCarInfo with request code 0.
		click(-1, 0);
		edit(info, EditCarInfo.class, 0, e -> {
			type(e, R.id.car_name, "Zoe");
			shadowOf(e).clickMenuItem(R.id.menu_item_ok);
		});
		assertEquals("Zoe", info.nameView.getText().toString());
		// In creation mode nothing is saved before OK.
		VehicleSheetMgr mgr = VehicleSheetMgr.getInstance(vehicles);
		mgr.loadSheets();
		assertEquals(0, mgr.getSheetNames().length);
		shadowOf(info).clickMenuItem(R.id.menu_item_ok);
		assertTrue(info.isFinishing());
		// The sheet is listed only after VehicleInfo's result comes back to Vehicles; here that
		// result carries no intent.
		shadowOf(vehicles).receiveResult(started.intent, shadowOf(info).getResultCode(), null);

		assertEquals(1, vehicles.getListView().getCount());
		mgr.loadSheets();
		assertEquals(Arrays.asList("Zoe"), Arrays.asList(mgr.getSheetNames()));
		// A tap opens the listed sheet for editing.
		ListView list = vehicles.getListView();
		// Tapping row 0 must start VehicleInfo on the stored sheet with creation false.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(vehicles).getNextStartedActivityForResult().intent;
		assertEquals("Zoe", ((IVehicleSheet) open.getSerializableExtra("sheet")).getName());
		assertFalse(open.getBooleanExtra("creation", true));
	}

	@Test
	public void ratePromptComesUntilOptedOut() {
		// Relies on the instance setUp created, so the null context is never used to build a new
		// one.
		AppStorage storage = AppStorage.getInstance(null);
		// No store app: rating now opens nothing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// First pass: box unchecked, "no" pressed, preference stays false, so the prompt returns.
		// Second pass: box checked, "yes" pressed, preference becomes true.
		for (boolean tick : new boolean[] { false, true }) {
			Vehicles vehicles = open(Vehicles.class, null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			vehicles.rateCheckBox.setChecked(tick);
			press(dialog, tick ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			assertEquals(tick, storage.getPrefs().getBoolean("dont_ask_rate_again", false));
		}
		// Clears the last recorded dialog, so the null below proves this opening showed none.
		ShadowDialog.reset();
		open(Vehicles.class, null);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void numericParameterRespectsLimitsAndIsSaved() {
		openSheet();
		// The current weight, 1200, comes in as the field's text.
		click(0, 8); // Weight: limits 100..5000 kg, usual 500..3000
		edit(info, EditParameter.class, 10, e -> {
			assertEquals("1200", e.inputField.getText().toString());
			// 6000 is above the 5000 maximum, so OK is disabled and Done leaves the editor open.
			e.inputField.setText("6000");
			assertFalse(e.okMenuItem.isEnabled());
			e.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertFalse(e.isFinishing());
			// 4000 is inside the limits but above the usual 3000, so OK is allowed and the range
			// warning appears.
			e.inputField.setText("4000");
			assertTrue(e.okMenuItem.isEnabled());
			assertEquals(e.getString(R.string.value_warning, "500", "3000"), e.messageView.getText().toString());
			e.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		});
		// The row shows the saved number followed by its unit.
		assertEquals("4000 kg", text(0, 8, "value"));
		assertEquals(4000.0, reloaded().getParameter("Weight").getValue());
	}

	@Test
	public void tireSizeAndTransmissionArePickedAndSaved() {
		openSheet();
		click(0, 6);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TireDimPicker) dialog.findViewById(R.id.tireDimPicker)).setTireDim("155/80 R13");
		dialog.cancel(); // Back: the next opening shows the sheet's size again
		click(0, 6);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("205/55 R16", ((TireDimPicker) dialog.findViewById(R.id.tireDimPicker)).getTireDim());
		((TireDimPicker) dialog.findViewById(R.id.tireDimPicker)).setTireDim("245/40 ZR18");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("245/40 R18", text(0, 6, "value"));

		click(0, 7);
		// Picks the third transmission choice; the sheet stores its index, 2.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("Four-wheel drive", text(0, 7, "value"));
		IVehicleSheet saved = reloaded();
		assertEquals("245/40 R18", saved.getParameter("TireDim").getValue());
		assertEquals(2, saved.getParameter("TransmissionType").getValue());
	}

	@Test
	public void avatarIsPickedCopiedAndShownInTheHeader() throws Exception {
		openSheet();
		ImageView avatar = (ImageView) info.sectionedAdapter.getHeader().findViewById(R.id.vehicle_avatar_view);
		File dir = new File(AppStorage.getInstance(null).getAvatarsDir());
		// Two images are picked, 3 and then 5 pixels wide, and then a pick is cancelled. The end
		// state must hold only the second image, unchanged by the cancel.
		for (int width : new int[] { 3, 5, 0 }) {
			avatar.performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			assertEquals("image/*", pick.intent.getType());
			if (width == 0) { // the picker cancelled
				shadowOf(info).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
				break;
			}
			for (File older : dir.listFiles())
				older.setLastModified(older.lastModified() - 60000);
			Uri image = Uri.parse("content://media/images/" + width);
			// The content resolver will hand these PNG bytes to the app for this URI.
			shadowOf(info.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png(width)));
			shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		}
		File[] avatars = dir.listFiles();
		// The second pick replaced the first copy rather than adding a file.
		assertEquals(1, avatars.length);
		assertArrayEquals(png(5), Files.readAllBytes(avatars[0].toPath()));
		// The header shows the decoded copy, so the bitmap's width is that of the 5-pixel image.
		assertEquals(5, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	/** A PNG image width pixels wide, as an image picker hands it over. */
	private static byte[] png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two pixels high, RGB, encoded on the JVM with ImageIO, so each width gives different
		// bytes.
		ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void expertGearRatioIsEditedAndSaved() {
		openSheet();
		click(1, 0);
		edit(info, EditGear.class, 20, e -> {
			// 0.05 is out of range for a ratio, so OK is disabled.
			e.inputField.setText("0.05");
			assertFalse(e.okMenuItem.isEnabled());
			e.inputField.setText("1.45");
			shadowOf(e).clickMenuItem(R.id.menu_item_ok);
		});
		assertEquals("1.45", text(1, 0, "value"));
		assertEquals(1.45, ((ExpertVehicleSheet) reloaded()).getGearAt(0).getRatio(), 0);
	}

	@Test
	public void setupsAreAddedChosenAndDeletedButNotTheLast() {
		openSheet();
		shadowOf(info).clickMenuItem(R.id.menu_item_add_setup);
		edit(info, EditSetup.class, 30, e -> {
			type(e, R.id.setup_name, "Track");
			shadowOf(e).clickMenuItem(R.id.menu_item_ok);
		});
		assertEquals("Track", reloaded().getSelectedSetup().getName());

		shadowOf(info).clickMenuItem(R.id.menu_item_choose_setup);
		// Item 0 of the choice list is the stock setup.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // Stock
		assertEquals("Stock", reloaded().getSelectedSetup().getName());

		// Long-clicking the added setup starts an action mode titled with its name. Deleting
		// through its menu ends the mode.
		longClick(2, 1);
		assertEquals("Setup : Track", info.actionMode.getTitle().toString());
		info.actionMode.getMenu().performIdentifierAction(R.id.menu_item_delete, 0);
		assertNull(info.actionMode);
		assertEquals(1, reloaded().getSetupCount());

		// With one setup left, a long click starts no action mode, so the last setup cannot be
		// deleted.
		longClick(2, 0);
		assertNull(info.actionMode);
	}

	@Test
	public void carInfoAndNotesAreEditedAndSaved() {
		openSheet();
		click(-1, 0);
		edit(info, EditCarInfo.class, 0, e -> {
			// Without make, model and year the editor starts from a default car.
			assertEquals("Opel", ((TextView) e.findViewById(R.id.car_make)).getText().toString());
			type(e, R.id.car_name, "Alpine");
			type(e, R.id.car_make, "Renault");
			type(e, R.id.car_model, "A110");
			type(e, R.id.car_year, "1973");
			shadowOf(e).clickMenuItem(R.id.menu_item_ok);
		});
		click(3, 0);
		edit(info, EditNotes.class, 40, e -> {
			type(e, R.id.notes_text, "Weber carburettors");
			shadowOf(e).clickMenuItem(R.id.menu_item_ok);
		});
		// The description joins year, make and model with spaces.
		assertEquals("1973 Renault A110", ((TextView) info.findViewById(R.id.vehicle_description)).getText().toString());
		IVehicleSheet saved = reloaded();
		assertEquals("Alpine", saved.getName());
		assertEquals("1973 Renault A110", saved.getDescription());
		assertEquals("Weber carburettors", saved.getNotes());
	}
}
