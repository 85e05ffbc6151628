/*
 * Extends the base vehicle sheet with extra named parameters and a list of gears that stays sorted
 * and holds at most one gear per gear number. It tracks one selected gear number both in a
 * transient field and in shared preferences, under a key built from the unique id. Adding a gear
 * always replaces any gear with the same number and makes the new one selected. After
 * deserialization, readObject restores the transient selection from the stored ordinal, and
 * toJsonData adds a gears array to the base JSON.
 */
package com.briletor.data.vehicle;

import android.content.SharedPreferences;
import android.util.Log;

import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertVehicleSheet
	extends AVehicleSheet
{
	private static final long serialVersionUID = -1401442626115798477L;
	/**
	 * Holds at most one gear per GearNumber and is sorted again after each change.
	 */
	private List<VehicleGear> m_gears = new ArrayList<VehicleGear>();
	/**
	 * Transient, so readObject rebuilds it from preferences after deserialization.
	 */
	private transient VehicleGear.GearNumber selectedGear;
	
	public ExpertVehicleSheet() {
		super(ISheet.Type.EXPERT);
		addParameter(new SheetParameter("StartRev"));
		addParameter(new SheetParameter("FinalRatio"));
		addParameter(new SheetParameter("TireDim"));
		addParameter(new SheetParameter("EngineDisplacement"));
		addParameter(new SheetParameter("Weight"));
		addParameter(new SheetParameter("AddedWeight"));
		addParameter(new SheetParameter("SCX"));
		addParameter(new SheetParameter("TransmissionType"));
		// Passing null prefs sets selectedGear in memory only; the block below saves it when no
		// gear is stored yet for this id.
		addGear(VehicleGear.GearNumber.GEAR_NUMBER_2, 2.16, null); // Add 'GEAR_NUMBER_2' as the default gear
		AppStorage configuration = AppStorage.getInstance(null);
		if (configuration != null) {
			SharedPreferences prefs = configuration.getPrefs();
			int gear = prefs.getInt("SelectedGearForCar" + m_sUniqueId, -1);
			if (gear == -1) saveSelectedGearNumber(selectedGear, prefs);
		} else {
			Log.e("VEHICLE_SHEET", "Null configuration");
		}
	}
	
	public VehicleGear.GearNumber getSelectedGearNumber() {
		return selectedGear;
	}
	
	/**
	 * With null prefs only the field changes; otherwise the enum ordinal is committed
	 * synchronously.
	 */
	public void saveSelectedGearNumber(VehicleGear.GearNumber gear, SharedPreferences prefs) {
		selectedGear = gear;
		if (prefs != null) {
			prefs.edit().putInt("SelectedGearForCar" + m_sUniqueId, selectedGear.ordinal()).commit();			
		}
	}
		
	public void sortGears() {
		Collections.sort(m_gears);
	}
	
	public Collection<VehicleGear> getGears() {
		return m_gears;
	}
	
	public void addGear(VehicleGear.GearNumber gearNumber, double gearRatio, SharedPreferences prefs) {
		saveSelectedGear(new VehicleGear(gearNumber, gearRatio), prefs);
	}

	public VehicleGear getGear(VehicleGear.GearNumber gearNumber) {
		VehicleGear foundGear = null;
		for (VehicleGear gear : m_gears) {
			if (gear.getNumber().equals(gearNumber)) {
				foundGear = gear;
				break;
			}
		}
		return foundGear;
	}

	@Override
	public void saveSelectedGear(VehicleGear gear, SharedPreferences prefs) {
		// Removes any gear with the same number, adds the new one, sorts the list again and then
		// selects the new gear.
		VehicleGear existingGear = getGear(gear.getNumber());
		if (existingGear != null) m_gears.remove(existingGear);
		m_gears.add(gear);
		sortGears();
		saveSelectedGearNumber(gear.getNumber(), prefs);
	}
	
	public VehicleGear getGearAt(int pos) {
		return m_gears.get(pos);
	}

	private void readObject(java.io.ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		AppStorage configuration = AppStorage.getInstance(null);
		if (configuration != null) {
			SharedPreferences prefs = configuration.getPrefs();
			// The stored value is an enum ordinal, and -1 means none is stored; in that case the
			// first gear in sorted order becomes the selection.
			int ordinal = prefs.getInt("SelectedGearForCar" + m_sUniqueId, -1);
			if (ordinal != -1)
				selectedGear = VehicleGear.GearNumber.values()[ordinal];
			else
				saveSelectedGearNumber(getGearAt(0).getNumber(), prefs);
		} else {
			Log.e("VEHICLE_SHEET", "Null configuration");
		}
	}
	
	@Override
	public VehicleGear getSelectedGear() {
		// Returns null if no gear in the list has the selected number.
		return getGear(getSelectedGearNumber());
	}
	
	@Override
	protected JSONObject toJsonData() throws JSONException {		
		JSONObject vehicleProfileData = super.toJsonData();
		JSONArray gears = new JSONArray();
		for (VehicleGear gear : m_gears) {
			// Numbers are written as ordinal plus one, so the first GearNumber constant appears as
			// 1.
			gears.put(new JSONObject().put("number", gear.getNumber().ordinal() + 1).put("ratio", gear.getRatio()));
		}
		// The gears key is left out when the list is empty.
		if (gears.length() > 0) vehicleProfileData.put("gears", gears);		
		return vehicleProfileData;
	}
}
