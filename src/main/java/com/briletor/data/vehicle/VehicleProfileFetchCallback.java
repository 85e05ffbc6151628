package com.briletor.data.vehicle;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

import org.json.JSONException;

/**
 * Called with the VehicleProfile rows found for a sheet: the first one becomes the sheet's parse
 * object, so the upload that follows updates that row. With none found, the upload makes a new one.
 */
public class VehicleProfileFetchCallback extends FindCallback<ParseObject>
{
	private final IVehicleSheet m_sheet;

	public VehicleProfileFetchCallback(IVehicleSheet sheet)
	{
		m_sheet = sheet;
	}

	@Override
	public void done(List<ParseObject> profiles, ParseException e)
	{
		if (profiles != null && !profiles.isEmpty())
			m_sheet.setParseObject(profiles.get(0));
		try
		{
			// Uploads the profile while a user is logged in.
			m_sheet.uploadToParse(null);
		}
		catch (JSONException je)
		{
			Log.e("VEHICLE_SHEET", "Cannot upload " + m_sheet.getName() + " : " + je.getMessage());
		}
	}
}
