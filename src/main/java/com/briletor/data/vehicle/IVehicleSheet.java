/*
 * Declares what a vehicle profile offers: identity and descriptive fields, parameters looked up by
 * name or position, setups with one stored selection, a selected gear, and sync with a Parse
 * server. AVehicleSheet implements it and orders sheets by name for Comparable.
 */
package com.briletor.data.vehicle;

import android.content.SharedPreferences;

import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.briletor.data.ISheet;
import com.briletor.data.result.ResultSheetMgr;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface IVehicleSheet
	extends ISheet, Serializable, Comparable<IVehicleSheet>
{
	String getUniqueId();
	
	String getDescription();
	
	String getName();
	void setName(String szName);
	
	String getMake();
	void setMake(String szMake);
	
	String getModel();
	void setModel(String szModel);
	
	Integer getYear();
	void setYear(Integer nYear);

	String getNotes();
	void setNotes(String szNotes);

	SheetParameter getParameter(String szName);
	SheetParameter getParameterAt(int nPos);
	Collection<SheetParameter> getParameters();
	void addParameter(SheetParameter param);
	void removeParameter(String szName);
	
	/**
	 * In AVehicleSheet, the argument is matched against the setup id key.
	 */
	VehicleSetup getSetup(String szName);
	VehicleSetup getSetupAt(int nIndex);
	int getSetupCount();
	String[] getSetupNames();
	String[] getSetupNamesFor(ResultSheetMgr resultSheetMgr);
	List<VehicleSetup> getSetups();
	void addSetup(VehicleSetup setup);
	void removeSetupAt(int pos);
	void removeSetupFor(int pos, ResultSheetMgr resultSheetMgr);
	void saveSelectedSetup(VehicleSetup setup, SharedPreferences prefs);
	VehicleSetup getSelectedSetup();
	
	Map<String, SheetParameter> getParameterMap();
	
	VehicleGear getSelectedGear();
	void saveSelectedGear(VehicleGear gear, SharedPreferences prefs);
	
	// Parse's ParseObject related methods
	ParseObject getParseObject();
	void setParseObject(ParseObject parseObject);

	/**
	 * Results come through the callback; in AVehicleSheet, uploading needs a description and a
	 * logged-in Parse user.
	 */
	void fetchParseObject(FindCallback<ParseObject> findCallback);
	void saveToParse(SaveCallback saveCallback) throws JSONException;
	void uploadToParse(SaveCallback saveCallback) throws JSONException;
}
