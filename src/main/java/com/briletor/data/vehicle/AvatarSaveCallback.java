package com.briletor.data.vehicle;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * Called once a vehicle's avatar file is uploaded: puts the file in the vehicle profile under
 * "avatar" and saves the profile, handing the outcome to the wrapped callback. A failed avatar
 * upload still saves the profile, without the avatar.
 */
public class AvatarSaveCallback extends SaveCallback
{
	private final AVehicleSheet m_sheet;
	private final ParseFile m_avatar;
	private final SaveCallback m_callback;

	public AvatarSaveCallback(AVehicleSheet sheet, ParseFile avatar, SaveCallback callback)
	{
		m_sheet = sheet;
		m_avatar = avatar;
		m_callback = callback;
	}

	@Override
	public void done(ParseException e)
	{
		ParseObject profile = m_sheet.getParseObject();
		if (e == null)
			profile.put("avatar", m_avatar);
		else
			Log.e("VEHICLE_SHEET", "Avatar upload failed : " + e.getMessage());
		if (m_callback == null)
			profile.saveInBackground();
		else
			profile.saveInBackground(m_callback);
	}
}
