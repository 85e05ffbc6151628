/*
 * Holds a vehicle profile's identity fields, a parameter map keyed by name and a setup map keyed
 * by id, and stores which setup is selected in shared preferences under a key built from the
 * vehicle's unique id. Position-based setup and parameter calls such as getSetupAt, removeSetupAt
 * and getParameterAt work on a sorted copy that is rebuilt on each call, so positions refer to
 * sorted order. The same fields are turned into JSON and copied onto a Parse "VehicleProfile"
 * object, which uploadToParse saves, first uploading an avatar image when one can be read.
 * Subclasses extend the JSON through toJsonData and react to an attached Parse object through
 * onParseObjectSet.
 */
package com.briletor.data.vehicle;

import android.content.SharedPreferences;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.briletor.data.ASheet;
import com.briletor.data.AppStorage;
import com.briletor.data.result.ResultSheetMgr;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AVehicleSheet extends ASheet implements
		IVehicleSheet
{
	private static final long serialVersionUID = -2767674057146916413L;
	/**
	 * Transient, so this is null after deserialization and fetchParseObject then queries the
	 * server by briletorId.
	 */
	protected transient ParseObject parseObject;
	/**
	 * Identifies the vehicle on the server as briletorId and ends the preference key that stores
	 * its selected setup.
	 */
	protected String m_sUniqueId;
	protected String m_sName;
	protected String m_sMake;
	protected String m_sModel;
	protected String m_sNotes;
	protected Integer m_nYear;
	/**
	 * Keyed by parameter name, so adding a parameter whose name already exists replaces the old
	 * one.
	 */
	protected Map<String, SheetParameter> m_mapParam = new HashMap<String, SheetParameter>();
	/**
	 * Keyed by setup id rather than display name. The constructor's Stock setup means the map
	 * starts with an entry, which the get(0) fallbacks below rely on.
	 */
	protected Map<String, VehicleSetup> m_mapSetup = new HashMap<String, VehicleSetup>();

	@Override
	public int compareTo(IVehicleSheet object) {
		return compareByName(object);
	}

	@Override
	public Collection<SheetParameter> getParameters() {
		return getSortedParameters();
	}
	
	public AVehicleSheet(Type nType, String szUniqueId)
	{
		super(nType);
		// A null id gets a random UUID, so each new sheet gets its own preference key.
		m_sUniqueId = (szUniqueId != null ? szUniqueId : UUID.randomUUID().toString());
		m_sName = "Unnamed car";
		VehicleSetup vsStock = new VehicleSetup("Stock", null, null);
		// addSetup also stores Stock as the selected setup whenever storage is available.
		addSetup(vsStock);
		AppStorage configuration = AppStorage.getInstance(null);
		if (configuration != null) {
			SharedPreferences prefs = configuration.getPrefs();
			String name = prefs.getString("SelectedSetupForCar" + m_sUniqueId, null);
			if (name == null) saveSelectedSetupName(vsStock.getId(), prefs);
		} else {
			Log.e("VEHICLE_SHEET", "Null configuration");
		}
		addParameter(new SheetParameter("Pitch"));
	}
	
	public AVehicleSheet(Type nType)
	{
		this(nType, null);
	}
	
	@Override
	public String getUniqueId()
	{
		return m_sUniqueId;
	}
	
	@Override
	public String getName()
	{
		return m_sName;
	}
	
	@Override
	public void setName(String szName)
	{
		m_sName = szName;
	}
	
	@Override
	public String getMake()
	{
		return m_sMake;
	}
	
	@Override
	public void setMake(String szMake)
	{
		m_sMake = szMake;
	}
	
	@Override
	public String getModel()
	{
		return m_sModel;
	}
	
	@Override
	public void setModel(String szModel)
	{
		m_sModel = szModel;
	}
	
	@Override
	public Integer getYear()
	{
		return m_nYear;
	}
	
	@Override
	public void setYear(Integer nYear)
	{
		m_nYear = nYear;
	}
	
	@Override
	public String getNotes()
	{
		return m_sNotes;
	}
	
	@Override
	public void setNotes(String szNotes)
	{
		m_sNotes = szNotes;
	}
	
	@Override
	public String getDescription()
	{
		// Joined with single spaces: year 2004, make "M" and model "X" give "2004 M X". If any of
		// the three is missing the result is null, which stops every Parse save and upload.
		if (m_nYear != null && m_sMake != null && m_sModel != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(m_nYear);
			sb.append(' ');
			sb.append(m_sMake);
			sb.append(' ');
			sb.append(m_sModel);
			return sb.toString();
		}
		return null;
	}
	
	@Override
	public SheetParameter getParameter(String szName)
	{
		return m_mapParam.get(szName);
	}
	
	@Override
	public SheetParameter getParameterAt(int nPos)
	{
		// Sorts again on every call; an nPos outside the list throws IndexOutOfBoundsException.
		List<SheetParameter> listParam = getSortedParameters();
		return listParam.get(nPos);
	}
	
	@Override
	public void addParameter(SheetParameter param)
	{
		m_mapParam.put(param.getName(), param);
	}
	
	/**
	 * Returns a new list sorted by SheetParameter's natural order, so callers can change the list
	 * without touching the map.
	 */
	public List<SheetParameter> getSortedParameters()
	{
		ArrayList<SheetParameter> alParam = new ArrayList<SheetParameter>(m_mapParam.values());
		Collections.sort(alParam);
		return alParam;
	}
	
	@Override
	public void removeParameter(String szName)
	{
		m_mapParam.remove(szName);
	}
	
	@Override
	public String toString() {
		return m_sName;
	}
	
	public int compareByName(IVehicleSheet tvs2)
	{
		return m_sName.compareToIgnoreCase(tvs2.getName());
	}
	
	/**
	 * Reads the stored setup id for this vehicle. When none is stored, it picks the first setup in
	 * sorted order and saves that choice so later calls agree.
	 */
	private String getSelectedSetupName() {
		String selectedSetupName = null;
		AppStorage configuration = AppStorage.getInstance(null);
		if (configuration != null) {
			SharedPreferences prefs = configuration.getPrefs();
			selectedSetupName = prefs.getString("SelectedSetupForCar" + m_sUniqueId, null);
			if (selectedSetupName == null) {
				selectedSetupName = getSetups().get(0).getId();
				saveSelectedSetupName(selectedSetupName, prefs);
			}
		} else {
			// If configuration is null, return the first setup name
			// but we'll not (try to) save it due to null
			selectedSetupName = getSetups().get(0).getId();
			Log.e("VEHICLE_SHEET", "Null configuration");
		}
		return selectedSetupName;
	}

	@Override
	public int getSetupCount() {
		return m_mapSetup.size();
	}

	@Override
	public VehicleSetup getSelectedSetup() {
		// The stored id may no longer be in the map, for example after its setup was removed. In
		// that case the first sorted setup is used and saved as the new selection.
		VehicleSetup setup = getSetup(getSelectedSetupName());
		if (setup == null) {
			setup = getSetups().get(0);
			AppStorage configuration = AppStorage.getInstance(null);
			if (configuration != null) {
				saveSelectedSetup(setup, configuration.getPrefs());
			}
		}
		return setup;
	}
	
	@Override
	public VehicleSetup getSetup(String name) {
		return m_mapSetup.get(name);
	}

	@Override
	public VehicleSetup getSetupAt(int index) {
		List<VehicleSetup> setups = getSetups();
		return setups.get(index);
	}
	
	@Override
	public String[] getSetupNames()
	{
		// Returns null, not an empty array, when there are no setups; names follow sorted setup
		// order.
		String[] names = null;
		List<VehicleSetup> setups = getSetups();
		if (setups.size() > 0) {
			names = new String[setups.size()];
			int index = 0;
			for (VehicleSetup setup : setups) {
				names[index++] = setup.getName();
			}
		}
		return names;
	}

	@Override
	public List<VehicleSetup> getSetups() {
		ArrayList<VehicleSetup> setups = new ArrayList<VehicleSetup>(m_mapSetup.values());
		Collections.sort(setups);
		return setups;
	}

	@Override
	public void addSetup(VehicleSetup setup) {
		// A setup with the same id is replaced, and the added setup becomes the selected one.
		m_mapSetup.put(setup.getId(), setup);
		AppStorage configuration = AppStorage.getInstance(null);
		if (configuration != null)
			saveSelectedSetupName(setup.getId(), configuration.getPrefs());
	}
	
	@Override
	public void removeSetupAt(int pos) {
		// The last remaining setup is never removed, so get(0) always has an entry; pos indexes
		// the sorted list from getSetups.
		if (getSetupCount() > 1) {
			List<VehicleSetup> setups = getSetups();
			VehicleSetup setup = setups.get(pos);
			m_mapSetup.remove(setup.getId());
		}
	}

	@Override
	public void saveSelectedSetup(VehicleSetup setup, SharedPreferences prefs) {
		saveSelectedSetupName(setup.getId(), prefs);
	}

	private void saveSelectedSetupName(String name, SharedPreferences prefs) {
		// commit writes synchronously; the key is "SelectedSetupForCar" followed by the unique id.
		prefs.edit().putString("SelectedSetupForCar" + m_sUniqueId, name).commit();
	}

	private void readObject(java.io.ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// Restores the serialized fields and leaves the transient parseObject null. If no
		// selection is stored for this id, the first sorted setup is saved as the selection.
		stream.defaultReadObject();
		AppStorage configuration = AppStorage.getInstance(null);
		if (configuration != null) {
			SharedPreferences prefs = configuration.getPrefs();
			String name = prefs.getString("SelectedSetupForCar" + m_sUniqueId, null);
			if (name == null) {
				VehicleSetup setup = getSetups().get(0);
				saveSelectedSetupName(setup.getId(), prefs);
			}
		} else {
			Log.e("VEHICLE_SHEET", "Null configuration");
		}
	}

	@Override
	public VehicleGear getSelectedGear() {
		// A basic sheet has no gears; ExpertVehicleSheet overrides this and saveSelectedGear.
		return null;
	}

	@Override
	public void saveSelectedGear(VehicleGear gear, SharedPreferences prefs) {
		// Nothing to do here in a basic, no gears sheet
	}
	
	@Override
	public Map<String, SheetParameter> getParameterMap()
	{
		return m_mapParam;
	}
	
	/**
	 * Needs a description and a non-null parseObject. The ACL is owned by the current user, with
	 * public read and no public write. Null notes are stored as JSON null, and type is stored as
	 * its enum ordinal.
	 */
	protected void populateParseObject() throws JSONException {
		if (getDescription() == null) throw new JSONException("Can't construct Parse object because vehicle has no description");
		ParseACL parseACL = new ParseACL(ParseUser.getCurrentUser());
		parseACL.setPublicWriteAccess(false);
		parseACL.setPublicReadAccess(true);
		parseObject.put("make", m_sMake);
		parseObject.put("model", m_sModel);
		parseObject.put("year", m_nYear);
		parseObject.put("name", m_sName);
		parseObject.put("data", toJsonData());
		parseObject.put("notes", (getNotes() != null ? getNotes() : JSONObject.NULL));
		parseObject.put("type", m_type.ordinal());
		parseObject.put("briletorId", getUniqueId());
		parseObject.put("user", ParseUser.getCurrentUser());
		parseObject.put("installation", ParseInstallation.getCurrentInstallation());
		parseObject.setACL(parseACL);
	}
	
	/**
	 * Called after setParseObject; empty here so subclasses can react to the new object.
	 */
	protected void onParseObjectSet() {
	}
	
	@Override
	public void fetchParseObject(FindCallback<ParseObject> findCallback) {
		// With no cached object, the server is queried by briletorId and only the user field is
		// fetched. The result is not stored here, so a caller that wants it cached must pass it to
		// setParseObject.
		if (parseObject == null) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("VehicleProfile");
			query.whereEqualTo("briletorId", getUniqueId());
			query.selectKeys(Arrays.asList("user"));
			query.findInBackground(findCallback);
		} else {
			// With a cached object, the callback runs at once on the calling thread with a
			// one-item list and no error.
			List<ParseObject> result = new ArrayList<ParseObject>();
			result.add(parseObject);
			findCallback.done(result, null);
		}
	}

	@Override
	public void saveToParse(SaveCallback saveCallback) throws JSONException {
		if (getDescription() != null)
		{
			// Replaces any cached object with a new, unsaved VehicleProfile before uploading.
			parseObject = ParseObject.create("VehicleProfile");
			uploadToParse(saveCallback);
		} else {
			// With no description, nothing is created and the callback, if given, gets a
			// NoVehicleDescription ParseException.
			if (saveCallback != null)
				saveCallback.done(new ParseException("NoVehicleDescription", new Throwable("No vehicle description")));
		}
	}

	@Override
	public void uploadToParse(SaveCallback saveCallback) throws JSONException {
		if (getDescription() != null)
		{
			// Can only upload vehicle profile data when a user's logged in.
			if (ParseUser.getCurrentUser() != null)
			{
				// With no cached object, saveToParse creates one and calls back into this method,
				// which then takes the else branch.
				if (parseObject == null) {
					saveToParse(saveCallback);
				} else {
					// A JSONException from toJsonData propagates to the caller before anything is
					// saved.
					populateParseObject();
					// Upload an avatar image if available
					try {
						AppStorage configuration = AppStorage.getInstance(null);
						String szImagePath = configuration.getAvatarPath(this);
						// Throwing here joins the read-failure path below, so a missing avatar
						// falls through to a save of the profile alone.
						if (szImagePath == null) throw new IOException("No avatar found");
				        FileInputStream fis;
						fis = new FileInputStream(szImagePath);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
				        // The whole image file is read into memory in 256-byte chunks.
				        byte[] buf = new byte[256];

				        int nRead;
				        while((nRead = fis.read(buf)) != -1)
				        	bos.write(buf, 0, nRead);

				        ParseFile imageFile = new ParseFile("avatar.jpg", bos.toByteArray());
			            fis.close();
			            // The profile save is handed to AvatarSaveCallback together with the image
			            // file and the caller's callback; the return skips the profile-only save
			            // below.
			            imageFile.saveInBackground(new AvatarSaveCallback(this, imageFile, saveCallback));
						return;
					} catch (IOException e) {
					}
					// No avatar available: save the profile on its own
					if (saveCallback == null)
						parseObject.saveInBackground();
					else
						parseObject.saveInBackground(saveCallback);
				}
			} else {
				// When no user is logged in, nothing is uploaded and the callback gets a
				// ParseException naming the briletorId.
				if (saveCallback != null)
					saveCallback.done(new ParseException("Can't save VehicleProfile for briletorId=" + getUniqueId(), new Throwable("User's not logged in")));
			}	
		} else {
			if (saveCallback != null)
				saveCallback.done(new ParseException("NoVehicleDescription", new Throwable("No vehicle description")));
		}
	}
	
	@Override
	public void setParseObject(ParseObject parseObject) {
		this.parseObject = parseObject;
		onParseObjectSet();
	}
	
	@Override
	public ParseObject getParseObject() {
		return parseObject;
	}
	
	/**
	 * Parameters are written in sorted order as {parameter, value} objects.
	 */
	protected JSONObject toJsonData() throws JSONException {
		JSONObject vehicleProfileData = new JSONObject();
		JSONArray parameters = new JSONArray();
		JSONArray setups = new JSONArray();
		
		int nParamCount = m_mapParam.size();
		for (int i=0; i<nParamCount; i++) {
			SheetParameter parameter = getParameterAt(i);
			JSONObject jsonParameter = new JSONObject();
			jsonParameter.put("parameter", parameter.getName());
			jsonParameter.put("value", parameter.getValue());
			parameters.put(jsonParameter);
		}
		
		// Setups follow the hash map's key order, so their order in the array is not fixed; null
		// names and descriptions become JSON null.
		for (String sSetupId : m_mapSetup.keySet()) {
			VehicleSetup vehicleSetup = m_mapSetup.get(sSetupId);
			JSONObject jsonSetup = new JSONObject();
			jsonSetup.put("setup", sSetupId);
			jsonSetup.put("name", (vehicleSetup.getName() != null ? vehicleSetup.getName() : JSONObject.NULL));
			jsonSetup.put("description", (vehicleSetup.getDescription() != null ? vehicleSetup.getDescription() : JSONObject.NULL));
			setups.put(jsonSetup);
		}
		
		vehicleProfileData.put("parameters", parameters);
		vehicleProfileData.put("setups", setups);
				
		return vehicleProfileData;
	}
	
	@Override
	public String[] getSetupNamesFor(ResultSheetMgr resultSheetMgr) {
		List<VehicleSetup> setups = getSetupsFor(resultSheetMgr);
		return toNameArray(setups);
	}
	
	/**
	 * Keeps only the setups whose id has a result count of zero in resultSheetMgr, sorted the same
	 * way as getSetups.
	 */
	public List<VehicleSetup> getSetupsFor(ResultSheetMgr resultSheetMgr) {		
		List<VehicleSetup> availableSetups = new ArrayList<VehicleSetup>();
		List<VehicleSetup> setups = new ArrayList<VehicleSetup>(m_mapSetup.values());
		for (VehicleSetup setup : setups) {
			if (resultSheetMgr.getResultCount(setup.getId()) == 0)
				availableSetups.add(setup);
		}
		Collections.sort(availableSetups);
		return availableSetups;
	}
	
	@Override
	public void removeSetupFor(int pos, ResultSheetMgr resultSheetMgr) {		
		// pos indexes the filtered list from getSetupsFor. As in removeSetupAt, the last setup is
		// never removed.
		if (getSetupCount() <= 1)
			return;
		List<VehicleSetup> setups = getSetupsFor(resultSheetMgr);
		VehicleSetup setup = setups.get(pos);
		m_mapSetup.remove(setup.getId());
	}
	
	/**
	 * Like getSetupNames, this returns null for an empty list.
	 */
	private static String[] toNameArray(List<VehicleSetup> setups) {
		String[] names = null;
		if (setups.size() > 0) {
			names = new String[setups.size()];
			int index = 0;
			for (VehicleSetup setup : setups) {
				names[index++] = setup.getName();
			}
		}
		return names;
		
	}
}
