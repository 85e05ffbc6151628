/*
 * Loads one power result file and lists its correction, gear and method parameters under a header
 * of computed values, so they can be edited. Row clicks go to ParameterItemClickListener. Edits
 * come back either through onActivityResult (request 10 for a parameter, 20 for the gear) or
 * through the dialogs built by onCreateDialog (tire, transmission, correction norm). After an edit
 * in onActivityResult, the sheet's cache is cleared, the file is rewritten, and refreshList builds
 * a new adapter so the header and rows show the new values. resultSheet and resultFile are set
 * once in onCreate and shared by all of these paths.
 */
package com.briletor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;
import com.briletor.data.ParametersManager;
import com.briletor.data.UnitsManager;
import com.briletor.data.result.APowerResultSheet;
import com.briletor.data.result.ResultSheetMgr;
import com.briletor.data.vehicle.SheetParameter;
import com.briletor.data.vehicle.VehicleGear;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Correction and parameters of a power result (extra result_sheet: the file path). Each change
 * recomputes the result and rewrites its file; the header shows the values computed.
 */
public class ResultParameters extends ListViewActivity {
	APowerResultSheet resultSheet;
	SectionedListAdapter parameterAdapter;
	private AppStorage storage;
	private UnitsManager unitsManager;
	private File resultFile;
	private View header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_list);
		setTitle(R.string.result_parameters_title);

		storage = AppStorage.getInstance(this);
		unitsManager = UnitsManager.getInstance(storage.getPrefs());
		resultFile = new File(getIntent().getStringExtra("result_sheet"));
		// Files ending in ".per" are loaded with that flag set. A null result means the file could
		// not be read, and the screen closes.
		resultSheet = (APowerResultSheet) ResultSheetMgr.load(resultFile, true, resultFile.getName().endsWith(".per"), storage);
		if (resultSheet == null) {
			Toast.makeText(this, R.string.corrupted_data, Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps the rest of onCreate from using a null sheet.
			return;
		}

		// One header view is inflated once, refilled on each refresh and handed to every new
		// adapter.
		header = getLayoutInflater().inflate(R.layout.power_dialog, getListView(), false);
		getListView().setOnItemClickListener(new ParameterItemClickListener(this));
		refreshList();
	}

	/**
	 * Shows the sheet's values in the header and its parameters in three sections: correction
	 * parameters, the gear (or the method parameters), the other method parameters.
	 */
	void refreshList() {
		ResultValues.showPower(header, resultSheet, unitsManager);

		List<CharSequence> sections = new ArrayList<CharSequence>();
		Map<Integer, List<? extends Map<String, ?>>> items = new HashMap<Integer, List<? extends Map<String, ?>>>();
		// Section index 0 is always correction. For an EXPERT sheet, index 1 is the gear and the
		// method section becomes index 2; otherwise the method section is index 1.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (SheetParameter parameter : resultSheet.getCorrectionParameters())
			rows.add(row(parameter));
		sections.add(getText(R.string.result_parameters_correction));
		items.put(0, rows);

		rows = new ArrayList<Map<String, String>>();
		if (resultSheet.getType() == ISheet.Type.EXPERT) {
			VehicleGear gear = resultSheet.getGear();
			Map<String, String> gearRow = new HashMap<String, String>();
			gearRow.put("name", gear.getLabel(getResources()));
			// The ratio is shown raw through Double.toString, so 3.5 appears as "3.5", unlike the
			// formatted parameter values.
			gearRow.put("value", Double.toString(gear.getRatio()));
			rows.add(gearRow);
			sections.add(getText(R.string.result_parameters_gear));
			items.put(1, rows);
			rows = new ArrayList<Map<String, String>>();
		}
		for (SheetParameter parameter : resultSheet.getMethodParameters())
			rows.add(row(parameter));
		sections.add(getText(R.string.result_parameters_method));
		// sections.size() - 1 gives the method section's index: 1 or 2, as above.
		items.put(sections.size() - 1, rows);

		Map<Integer, Integer> layouts = new HashMap<Integer, Integer>();
		Map<Integer, String[]> fromKeys = new HashMap<Integer, String[]>();
		Map<Integer, int[]> toViewIds = new HashMap<Integer, int[]>();
		// Every section uses the built-in two-line row, with the name above the value.
		for (int i = 0; i < sections.size(); i++) {
			layouts.put(i, android.R.layout.simple_list_item_2);
			fromKeys.put(i, new String[] { "name", "value" });
			toViewIds.put(i, new int[] { android.R.id.text1, android.R.id.text2 });
		}
		parameterAdapter = new SectionedListAdapter(this, sections.toArray(new CharSequence[sections.size()]), items,
				layouts, fromKeys, toViewIds, header);
		setListAdapter(parameterAdapter);
	}

	private Map<String, String> row(SheetParameter parameter) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", parameter.getLabel(getResources()));
		// Two parameters need special text. The norm shows the sheet's correction enum name, and
		// the transmission value indexes the transmission_types array, so a value of 1 shows its
		// second entry.
		if (parameter.getName().equals("CorrectionNorm"))
			row.put("value", resultSheet.getCorrection().name());
		else if (parameter.getName().equals("TransmissionType"))
			row.put("value", getResources().getStringArray(R.array.transmission_types)[(Integer) parameter.getValue()]);
		else
			row.put("value", parameter.formatValue(unitsManager));
		return row;
	}

	/**
	 * Recomputes the result from its data with the current parameters and rewrites its file.
	 */
	void updateResultSheet() {
		// The cache is cleared first, so that the save and the next refreshList use values
		// computed from the new parameters.
		resultSheet.clearCache();
		try {
			ResultSheetMgr.save(resultFile.getParent(), resultSheet, resultFile);
		}
		catch (IOException e) {
			// A write failure is only logged; the sheet in memory still carries the change.
			Log.e("RESULT_PARAMETERS", "Cannot write " + resultFile.getName() + " : " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel, or a reply without data, leaves the sheet untouched.
		if (resultCode != RESULT_OK || data == null)
			return;

		switch (requestCode) {
		case 10:
			SheetParameter parameter = (SheetParameter) data.getSerializableExtra("parameter");
			// Only the returned value is taken; it is set on the sheet's own parameter, found by
			// name.
			resultSheet.getParameter(parameter.getName()).setValue(parameter.getValue());
			break;
		case 20:
			resultSheet.setGear((VehicleGear) data.getSerializableExtra("gear"));
			break;
		default:
			// Unknown request codes return before saving, so nothing is rewritten.
			return;
		}
		updateResultSheet();
		refreshList();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			// The tire dialog starts from the sheet's current TireDim string.
			return new TireDimDialog(this, new TireDimSelectListener(this), (String) resultSheet.getParameter("TireDim").getValue());

		case 1:
			builder.setTitle(R.string.result_parameters_transmission);
			// Preselects the stored transmission index.
			builder.setSingleChoiceItems(R.array.transmission_types,
					(Integer) resultSheet.getParameter("TransmissionType").getValue(), new TransmissionChoiceListener(this));
			break;

		case 2:
			// The choice list holds the enum names in ordinal order, so the sheet's current
			// correction ordinal preselects its own name.
			ParametersManager.ECorrection[] corrections = ParametersManager.ECorrection.values();
			String[] names = new String[corrections.length];
			for (int i = 0; i < corrections.length; i++)
				names[i] = corrections[i].name();
			builder.setTitle(R.string.result_parameters_correction_norm);
			builder.setSingleChoiceItems(names, resultSheet.getCorrection().ordinal(), new CorrectionChoiceListener(this));
			break;

		default:
			// No dialog for any other id.
			return null;
		}
		return builder.create();
	}
}
