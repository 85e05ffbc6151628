/*
 * Base screen for one saved result sheet, whose concrete layout comes from subclasses. onCreate
 * resolves the vehicle sheet and result file path from the saved state or the launching intent.
 * Each onResume reloads the sheet from disk, keeps the previous ParseObject, applies the current
 * units and refreshes the options menu. The menu handlers and dialogs then act on that loaded
 * sheet: deleting, changing setup, editing and sharing as image, data file or web link. Small
 * listener classes call back into the package-visible members here, such as deleteResultSheet,
 * reloadActivity and DIALOG_CHANGE_SETUP.
 */
package com.briletor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.parse.ParseObject;
import com.briletor.data.AppStorage;
import com.briletor.data.UnitsManager;
import com.briletor.data.result.BasicResultSheet;
import com.briletor.data.result.IResultSheet;
import com.briletor.data.result.ResultSheetMgr;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleSheetMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public abstract class AbstractResultActivity extends ActionBarActivity {

  /**
   * Appended to every log tag written by the export methods.
   */
  public static String logTagSuffix = "";

  /**
   * Null until the first onResume loads it from resultFile, and replaced on every later resume.
   */
  protected IResultSheet resultSheet;
  protected IVehicleSheet vehicleSheet;
  protected String resultSheetPath;
  protected File resultFile;
  /**
   * Message resource and preference key for the tip dialog; its "don't show again" button stores
   * true under tipPrefKey.
   */
  protected int tipMessage;
  protected int infoMessage;
  protected String tipPrefKey;
  protected String infoPrefKey;

  protected AppStorage dataManager;
  protected UnitsManager unitsManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must start null: onResume reuses the old sheet's ParseObject only when one exists, and its
    // checks for the file name rely on this.
    resultSheet = null;

    ActionBar aB = getSupportActionBar();
    if (aB != null)
      aB.setDisplayHomeAsUpEnabled(true);

    // Load app storage
    dataManager = AppStorage.getInstance(this);

    // Load units
    unitsManager = UnitsManager.getInstance(dataManager.getPrefs());

    // After a recreation, the values come from onSaveInstanceState; "vehicle_sheet" there holds
    // the sheet's unique id, which is read back through the same lookup below.
    String vehicleSheetPath = null;
    if (savedInstanceState != null) {
      vehicleSheetPath = savedInstanceState.getString("vehicle_sheet");
      resultSheetPath = savedInstanceState.getString("result_sheet");
    }
    else {
      Intent intent = getIntent();
      vehicleSheetPath = intent.getStringExtra("vehicle_sheet");
      resultSheetPath = intent.getStringExtra("result_sheet");
    }

    // Load the corresponding vehicle sheet
    vehicleSheet = VehicleSheetMgr.getInstance(this).getSheet(vehicleSheetPath);
    // Falls back to loading from the app directory joined with the same string when the manager
    // has no sheet under it.
    if(vehicleSheet == null)
      vehicleSheet = VehicleSheetMgr.getInstance(this).loadSheet(dataManager.getAppDir() + File.separator + vehicleSheetPath);
    
    // The info dialog is offered on each resume until its "don't show again" button sets
    // infoPrefKey.
    infoMessage = R.string.result_info_not_exportable;
    infoPrefKey = "dont_show_info_result";

    resultFile = new File(resultSheetPath);
    setTitle(getText(R.string.result));
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Report app activation to Facebook
    AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

    // The file may have been deleted while this screen was paused, so the screen closes instead of
    // loading.
    if(!resultFile.exists()) {
      finish();
      return;
    }

    // Captured before the sheet is replaced so the new instance keeps the same ParseObject.
    ParseObject oldParseObject = null;
    if (resultSheet != null)
      oldParseObject = resultSheet.getParseObject();

    // ".per" and ".per1" load with different third flags. Any other name leaves resultSheet
    // unchanged, which is null on the first resume and leads to the corrupted-data toast below.
    if (resultFile.getName().endsWith(".per"))
      resultSheet = ResultSheetMgr.load(resultFile, true, true, dataManager);
    else if (resultFile.getName().endsWith(".per1"))
      resultSheet = ResultSheetMgr.load(resultFile, true, false, dataManager);

    if (resultSheet == null) {
      Toast.makeText(this, R.string.corrupted_data, Toast.LENGTH_LONG).show();
      finish();
    }
    else {
      if (oldParseObject != null)
        resultSheet.setParseObject(oldParseObject);

      // Set the result file
      resultSheet.setFile(resultFile);

      // Only BasicResultSheet takes display units; they are read from the current distance and
      // speed preferences on every resume.
      if (resultSheet instanceof BasicResultSheet)
        // Set units
        ((BasicResultSheet)resultSheet).setUnits((UnitsManager.EDistance) unitsManager.getUnit("unit_distance").getUnitEnum(),
            (UnitsManager.ESpeed) unitsManager.getUnit("unit_speed").getUnitEnum());

      resultSheet.setVehicleSheet(null);

      // Reload data
      resultSheet.reload();

      // The info dialog appears only while the preference flag is unset and the sheet is not
      // locked.
      if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(infoPrefKey, false))
        if (!resultSheet.isLocked())
          showDialog(DIALOG_INFO_RESULT);
      
      // Update the options menu
      supportInvalidateOptionsMenu();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.results_context, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Share-as-image and share-web are shown only for locked sheets, and edit only for shared
    // ones. With no sheet loaded yet, the items keep their inflated state until onResume
    // invalidates the menu.
    MenuItem imageItem = menu.findItem(R.id.menu_item_share_image);
    MenuItem webItem = menu.findItem(R.id.menu_item_share_web);
    MenuItem editItem = menu.findItem(R.id.menu_item_edit);
    
    if(resultSheet != null) {
      if(resultSheet.isLocked()) {
        imageItem.setEnabled(true);
        imageItem.setVisible(true);
        webItem.setEnabled(true);
        webItem.setVisible(true);
      }
      else {
        imageItem.setEnabled(false);
        imageItem.setVisible(false);
        webItem.setEnabled(false);
        webItem.setVisible(false);
      }
      
      if(resultSheet.isShared()) {
        editItem.setEnabled(true);
        editItem.setVisible(true);
      }
      else {
        editItem.setEnabled(false);
        editItem.setVisible(false);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Result returned to the framework; only the default case and the edit case replace true with
    // the superclass answer.
    boolean b = true;

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.menu_item_delete:
        showDialog(DIALOG_DELETE_RESULT);
        break;

      case R.id.menu_item_setup:
        showDialog(DIALOG_CHANGE_SETUP);
        break;

      case R.id.menu_item_edit:
        // ResultParameters receives the absolute path of the same file, which onResume reloads
        // when this screen returns.
        Intent intent = new Intent(this, ResultParameters.class);
        intent.putExtra("result_sheet", resultFile.getAbsolutePath());
        startActivity(intent);

        // Also let the default handling run
        b = super.onOptionsItemSelected(item);
        break;

      // Sharing stops quietly when external storage is not mounted.
      case R.id.menu_item_share_image:
        // Notify export error
        if(!isExternalStorageMounted())
          return true;
        
        // 1. Export the results as an image
        String imagePath = exportImage();

        // If error when exporting the data
        if (imagePath == null)
          break;

        // getTimestamp is in seconds, as a long, so the multiply gives milliseconds without overflow.
        Date date = new Date(resultSheet.getTimestamp() * 1000);

        // 2. Share the image
        Intent exportIntent = new Intent(Intent.ACTION_SEND);
        exportIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
        exportIntent.putExtra(Intent.EXTRA_SUBJECT, "BrileTor - " + resultSheet.getVehicleSheet().getName() + " " + date.toLocaleString());
        exportIntent.putExtra(Intent.EXTRA_TEXT, getString(resultSheet.getSheetId(), resultSheet.getVehicleSheet().getName()));
        exportIntent.setType("image/jpeg");
        startActivity(exportIntent);

        break;

      case R.id.menu_item_share_data:
        // Notify export error
        if(!isExternalStorageMounted())
          return true;
        
        // 1. Export the results as the data file
        String dataPath = exportData();

        // If error when exporting the data
        if (dataPath == null)
          break;

        // The timestamp is in seconds; as in the image case, multiplying by 1000 gives
        // milliseconds.
        date = new Date(resultSheet.getTimestamp() * 1000);

        // 2. Share the data file
        exportIntent = new Intent(Intent.ACTION_SEND);
        exportIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dataPath));
        exportIntent.putExtra(Intent.EXTRA_SUBJECT, "BrileTor - " + resultSheet.getVehicleSheet().getName() + " " + date.toLocaleString());
        exportIntent.putExtra(Intent.EXTRA_TEXT, getString(resultSheet.getSheetId(), resultSheet.getVehicleSheet().getName()));
        exportIntent.setType("text/plain");
        startActivity(exportIntent);

        break;

      // Web sharing is delegated to the sheet with ACTION_SEND; onClickWebLink in
      // WebLinkResultActivity uses ACTION_VIEW instead.
      case R.id.menu_item_share_web:
        resultSheet.shareTo(this, Intent.ACTION_SEND);
        break;

      case android.R.id.home:
        finish();
        break;

      default:
        b = super.onOptionsItemSelected(item);
        break;
    }

    return b;
  }
  
  /**
   * True only in the MEDIA_MOUNTED state; read-only or absent storage counts as not mounted.
   */
  private static boolean isExternalStorageMounted() {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return true;
    }
    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString("result_sheet", resultSheetPath);
    // Saves the vehicle sheet's unique id, which onCreate resolves through VehicleSheetMgr or
    // under the app directory.
    outState.putString("vehicle_sheet", vehicleSheet.getUniqueId());
  }

  /**
   * Returns the exported file's path, or null after logging any of the three caught failures; the
   * share case treats null as "skip sharing".
   */
  protected String exportImage() {
    String resultExportPath = null;

    try {
      resultExportPath = ResultSheetMgr.exportImage(dataManager.getExportsDir(), resultSheet, vehicleSheet, this);
    }
    catch (FileNotFoundException e) {
      Log.e("RESULT_ACTIVITY" + logTagSuffix, "Cannot export " + vehicleSheet.getName() + " results : " + e.getMessage());
    }
    catch (IOException e) {
      Log.e("RESULT_ACTIVITY" + logTagSuffix, "Cannot export " + vehicleSheet.getName() + " results : " + e.getMessage());
    }
    catch(ResultSheetMgr.SheetNotExportableException e) {
      Log.e("RESULT_ACTIVITY" + logTagSuffix, "Cannot export " + vehicleSheet.getName() + " : not exportable");
	}

    return resultExportPath;
  }

  /**
   * Same contract as exportImage, with no not-exportable case; null means the export failed and
   * was logged.
   */
  protected String exportData() {
    String resultExportPath = null;

    try {
      resultExportPath = ResultSheetMgr.exportData(dataManager.getExportsDir(), resultSheet, vehicleSheet, this);
    }
    catch (FileNotFoundException e) {
      Log.e("RESULT_ACTIVITY" + logTagSuffix, "Cannot export " + vehicleSheet.getName() + " results : " + e.getMessage());
    }
    catch (IOException e) {
      Log.e("RESULT_ACTIVITY" + logTagSuffix, "Cannot export " + vehicleSheet.getName() + " results : " + e.getMessage());
    }

    return resultExportPath;
  }

  /**
   * Dialog ids for showDialog. DIALOG_CHANGE_SETUP is package-visible because SetupCancelListener
   * and SetupChoiceListener remove it.
   */
  private final static int DIALOG_TIP_RESULT = 100;
  private final static int DIALOG_INFO_RESULT = 101;
  private final static int DIALOG_DELETE_RESULT = 102;
  final static int DIALOG_CHANGE_SETUP = 103;

  /**
   * Dialogs built here are cached by the activity, so the setup dialog is removed after each use
   * to get a fresh preselection next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    AlertDialog dialog = null;

    switch (id) {
      case DIALOG_TIP_RESULT:
        builder = new AlertDialog.Builder(this);
        builder.setMessage(tipMessage);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.dont_show_again, new TipDialogDismissListener(this));
        builder.setTitle(R.string.tip);
        dialog = builder.create();
        break;

      case DIALOG_INFO_RESULT:
        builder = new AlertDialog.Builder(this);
        builder.setMessage(infoMessage);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.dont_show_again, new InfoDialogDismissListener(this));
        builder.setTitle(R.string.info);
        dialog = builder.create();
        break;

      case DIALOG_DELETE_RESULT:
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dlg_delete_results);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DeleteResultListener(this));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.dlg_delete_results_title);
        dialog = builder.create();
        break;

      case DIALOG_CHANGE_SETUP:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setup);
        builder.setNegativeButton(R.string.cancel, new SetupCancelListener(this));
        // Preselects the position of the result's current setup in the vehicle's setup list; when
        // indexOf gives -1, no item is checked.
        builder.setSingleChoiceItems(vehicleSheet.getSetupNames(), vehicleSheet.getSetups().indexOf(resultSheet.getVehicleSetup()),
            new SetupChoiceListener(this));
        dialog = builder.create();
        break;

    }

    return dialog;
  }

  /**
   * Restarts with the same intent, so onCreate and onResume run again and read the sheet back from
   * its file.
   */
  protected void reloadActivity() {
    Intent intent = getIntent();
    finish();
    startActivity(intent);
  }

  /**
   * Called by DeleteResultListener after the user confirms; the screen closes whether or not the
   * delete succeeded.
   */
  final void deleteResultSheet() {
    resultSheet.getFile().delete();
    finish();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Report the activity start to Analytics
    com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    // Stop the analytics tracking
    com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop(this);
  }
}
