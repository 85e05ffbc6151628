package com.briletor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.widget.CheckBox;

import com.briletor.data.AppStorage;
import com.briletor.data.ResultFormatter;
import com.briletor.data.result.IResultSheet;
import com.briletor.data.result.ResultSheetMgr;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleSetup;
import com.briletor.data.vehicle.VehicleSheetMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of one vehicle (extra vehicle_sheet: its unique id), one section per setup, in the
 * vehicle's order. A tap opens the result, a long press starts the contextual actions.
 */
public class Results extends ListViewActivity {

	IVehicleSheet vehicleSheet;
	/** The vehicle's results, by setup id. */
	ResultSheetMgr resultMgr;
	AppStorage sheetMgr;
	SectionedListAdapter adapter;
	/** Every setup of the vehicle, in section order; one without results is an empty section. */
	List<VehicleSetup> setups;
	ActionMode actionMode;
	ResultActionModeCallback actionModeCallback;
	int selectedPosition;
	IResultSheet selectedResult;
	/** The result whose setup dialog 2 changes. */
	IResultSheet resultSheet;
	Activity context;
	Activity parentActivity;
	CheckBox rateCheckBox;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_list);

		context = this;
		parentActivity = getParent();
		sheetMgr = AppStorage.getInstance(this);
		preferences = sheetMgr.getPrefs();

		String vehicleSheetId = (savedInstanceState != null) ? savedInstanceState.getString("vehicle_sheet")
				: getIntent().getStringExtra("vehicle_sheet");
		vehicleSheet = VehicleSheetMgr.getInstance(this).getSheet(vehicleSheetId);
		if (vehicleSheet == null)
			vehicleSheet = VehicleSheetMgr.getInstance(this).loadSheet(sheetMgr.getAppDir() + File.separator + vehicleSheetId);
		setTitle(vehicleSheet.getName());

		actionModeCallback = new ResultActionModeCallback(this);
		getListView().setOnItemClickListener(new ResultItemClickListener(this));
		getListView().setOnItemLongClickListener(new ResultLongClickListener(this));

		// The rate prompt comes until the user opts out.
		if (savedInstanceState == null && !preferences.getBoolean("dont_ask_rate_again", false))
			showDialog(3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A result screen may have deleted or changed a result.
		reloadResults();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("vehicle_sheet", vehicleSheet.getUniqueId());
	}

	/**
	 * Lists the result files of the vehicle again, grouped by setup.
	 */
	void reloadResults() {
		// The rows move: a selection would point at another one.
		if (actionMode != null)
			actionMode.finish();
		resultMgr = new ResultSheetMgr(vehicleSheet, sheetMgr);
		ResultFormatter formatter = new ResultFormatter(sheetMgr);
		setups = new ArrayList<VehicleSetup>();
		List<CharSequence> sections = new ArrayList<CharSequence>();
		Map<Integer, List<? extends Map<String, ?>>> items = new HashMap<Integer, List<? extends Map<String, ?>>>();
		Map<Integer, Integer> layouts = new HashMap<Integer, Integer>();
		Map<Integer, String[]> fromKeys = new HashMap<Integer, String[]>();
		Map<Integer, int[]> toViewIds = new HashMap<Integer, int[]>();

		for (VehicleSetup setup : vehicleSheet.getSetups()) {
			int count = resultMgr.getResultCount(setup.getId());
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (int i = 0; i < count; i++) {
				IResultSheet result = resultMgr.getResult(i, setup.getId());
				Map<String, String> row = new HashMap<String, String>();
				row.put("date", new Date(result.getTimestamp() * 1000L).toLocaleString());
				row.put("values", formatter.format(result));
				rows.add(row);
			}
			int section = setups.size();
			items.put(section, rows);
			layouts.put(section, android.R.layout.simple_list_item_2);
			fromKeys.put(section, new String[] { "date", "values" });
			toViewIds.put(section, new int[] { android.R.id.text1, android.R.id.text2 });
			sections.add(setup.getName());
			setups.add(setup);
		}

		adapter = new SectionedListAdapter(this, sections.toArray(new CharSequence[sections.size()]), items, layouts,
				fromKeys, toViewIds, null);
		setListAdapter(adapter);
	}

	/**
	 * Opens the values screen of a result.
	 */
	void openResult(int index, String setupId) {
		IResultSheet result = resultMgr.getResult(index, setupId);
		Intent intent = new Intent(this, ResultValues.class);
		intent.putExtra("vehicle_sheet", vehicleSheet.getUniqueId());
		intent.putExtra("result_sheet", result.getFile().getAbsolutePath());
		startActivity(intent);
	}

	void deleteResult(int index, String setupId) {
		resultMgr.getResult(index, setupId).getFile().delete();
		reloadResults();
	}

	/**
	 * Exports the result in file as an image; the exported path, or null after a logged error.
	 */
	String exportImage(File file) {
		try {
			return ResultSheetMgr.exportImage(sheetMgr.getExportsDir(), loadResult(file), vehicleSheet, this);
		}
		catch (IOException e) {
			Log.e("RESULTS", "Cannot export " + vehicleSheet.getName() + " results : " + e.getMessage());
		}
		catch (ResultSheetMgr.SheetNotExportableException e) {
			Log.e("RESULTS", "Cannot export " + vehicleSheet.getName() + " : not exportable");
		}
		return null;
	}

	/**
	 * Exports the result in file as a data file; the exported path, or null after a logged error.
	 */
	String exportData(File file) {
		try {
			return ResultSheetMgr.exportData(sheetMgr.getExportsDir(), loadResult(file), vehicleSheet, this);
		}
		catch (IOException e) {
			Log.e("RESULTS", "Cannot export " + vehicleSheet.getName() + " results : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Loads a result file in full, the same way as the result screens do.
	 */
	private IResultSheet loadResult(File file) throws IOException {
		IResultSheet sheet = ResultSheetMgr.load(file, true, file.getName().endsWith(".per"), sheetMgr);
		if (sheet == null)
			throw new IOException("Cannot read " + file.getName());
		return sheet;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 1:
			builder.setTitle(R.string.dlg_delete_results_title);
			builder.setMessage(R.string.dlg_delete_results);
			builder.setPositiveButton(R.string.ok, new ResultActionConfirmListener(this));
			builder.setNegativeButton(R.string.cancel, null);
			break;

		case 2:
			String[] names = new String[setups.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = setups.get(i).getName();
			builder.setTitle(R.string.setup);
			builder.setSingleChoiceItems(names, setups.indexOf(selectedResult.getVehicleSetup()), new ResultSheetSaveListener(this));
			builder.setNegativeButton(R.string.cancel, new ResultsCancelListener(this));
			break;

		case 3:
			rateCheckBox = new CheckBox(this);
			rateCheckBox.setText(R.string.dont_show_again);
			builder.setTitle(R.string.rate_title);
			builder.setMessage(R.string.rate_message);
			builder.setView(rateCheckBox);
			builder.setPositiveButton(R.string.rate_now, new ResultsRateMarketListener(this));
			builder.setNegativeButton(R.string.no_thanks, new ResultsRateOptOutListener(this));
			break;

		default:
			return null;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The setup dialog acts on the result chosen when it is shown.
		if (id == 2)
			resultSheet = selectedResult;
	}
}
