package com.briletor.data.vehicle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.briletor.TestSupport;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehicleSheetMgrTest {
	private Context context;
	private AppStorage storage;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.appDir();
		context = RuntimeEnvironment.getApplication();
		storage = AppStorage.getInstance(context);
	}

	@Test
	public void savingWhileLoggedInUploadsProfileWithAvatarAndLaterSavesUpdateIt() throws Exception {
		// A driver is signed in first, since the upload under test happens only for a logged-in
		// user.
		TestSupport.signUpDriver();
		BasicVehicleSheet sheet = new BasicVehicleSheet();
		sheet.setMake("Renault");
		sheet.setModel("Clio");
		sheet.setYear(1998);
		// The avatar is written at the path storage assigns this sheet before saving, so the
		// upload can pick it up.
		FileOutputStream avatar = new FileOutputStream(storage.createAvatarPath(sheet));
		avatar.write(new byte[] { 1, 2, 3 });
		avatar.close();
		new VehicleSheetMgr(context).save(sheet);
		shadowOf(Looper.getMainLooper()).idle();
		ParseObject profile = sheet.getParseObject();
		assertNotNull(profile.getObjectId());
		assertEquals("Clio", profile.getString("model"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, profile.getParseFile("avatar").getData());
		// Not dirty means the file itself was uploaded before the profile that points at it.
		assertFalse(profile.getParseFile("avatar").isDirty());

		// A later editing session saves a copy read from disk: the same row takes its values.
		IVehicleSheet again = new VehicleSheetMgr(context).loadSheet(storage.getSheetDir(sheet));
		again.setModel("Clio RS");
		new VehicleSheetMgr(context).save(again);
		shadowOf(Looper.getMainLooper()).idle();
		List<ParseObject> rows = new ArrayList<ParseObject>();
		// The query runs as a posted main-looper task, so rows fills only during the idle() below.
		ParseQuery.<ParseObject>getQuery("VehicleProfile").findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> found, ParseException e) {
				rows.addAll(found);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// One row, not two: the copy read from disk updated the first profile instead of adding
		// another.
		assertEquals(1, rows.size());
		assertEquals("Clio RS", rows.get(0).getString("model"));
	}

	@Test
	public void sheetsComeBackAfterRestartAndDeleteLeavesNoFolder() throws Exception {
		SharedPreferences prefs = storage.getPrefs();

		BasicVehicleSheet basic = new BasicVehicleSheet();
		basic.setName("Clio");
		ExpertVehicleSheet expert = new ExpertVehicleSheet();
		expert.setName("Alpine");
		expert.getParameter("Weight").setValue(1050.0);
		expert.addGear(VehicleGear.GearNumber.GEAR_NUMBER_3, 1.32, prefs);
		for (IVehicleSheet sheet : new IVehicleSheet[] { basic, expert })
			sheet.addSetup(new VehicleSetup("Track", "slicks", null));
		VehicleSheetMgr manager = new VehicleSheetMgr(context);
		assertTrue(manager.save(basic));
		assertTrue(manager.save(expert));
		// The selection is persisted, so a new manager finds the basic sheet as current.
		manager.selectSheet(basic.getUniqueId());

		VehicleSheetMgr restarted = new VehicleSheetMgr(context);
		assertTrue(restarted.loadSheets());
		// Alpine comes first though it was saved second.
		assertArrayEquals(new String[] { "Alpine", "Clio" }, restarted.getSheetNames());
		assertEquals(basic.getUniqueId(), restarted.getCurrentSheet().getUniqueId());
		assertEquals(ISheet.Type.BASIC, restarted.getCurrentSheet().getType());
		ExpertVehicleSheet loaded = (ExpertVehicleSheet) restarted.getSheet(expert.getUniqueId());
		assertEquals(1050.0, loaded.getParameter("Weight").getValue());
		// TireDim and Pitch were never set; these are the defaults written out and read back.
		assertEquals("205/55 R16", loaded.getParameter("TireDim").getValue());
		assertEquals(0.0, loaded.getParameter("Pitch").getValue());
		// Two gears after a single addGear call, with gear 3's ratio as the selected one.
		assertEquals(2, loaded.getGears().size());
		assertEquals(1.32, loaded.getSelectedGear().getRatio(), 0);
		for (IVehicleSheet sheet : restarted.getSheets()) {
			assertEquals(2, sheet.getSetupCount());
			assertEquals("Track", sheet.getSelectedSetup().getName());
		}

		// Deleting the current sheet removes its folder, and a fresh manager then makes the
		// remaining sheet current.
		restarted.delete(restarted.getCurrentSheet());
		assertFalse(new File(storage.getSheetDir(basic)).exists());
		VehicleSheetMgr again = new VehicleSheetMgr(context);
		again.loadSheets();
		assertArrayEquals(new String[] { "Alpine" }, again.getSheetNames());
		assertEquals(expert.getUniqueId(), again.getCurrentSheet().getUniqueId());
	}
}
