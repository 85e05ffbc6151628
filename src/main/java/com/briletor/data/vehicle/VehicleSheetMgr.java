package com.briletor.data.vehicle;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.briletor.data.AppStorage;
import com.briletor.data.ObjectStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The vehicle sheets of the app: each one is stored with ObjectStore in the file
 * AppStorage.getVehicleSheetDir, in a folder named after its unique id under the app folder. The
 * sheets are kept sorted by name; the current sheet's id is kept in the preferences.
 */
public class VehicleSheetMgr
{
	private static final String PREF_CURRENT_SHEET = "CurrentVehicleSheet";
	private static VehicleSheetMgr instance;

	private final AppStorage m_storage;
	private final List<IVehicleSheet> m_sheets = new ArrayList<IVehicleSheet>();

	public VehicleSheetMgr(final Context context)
	{
		m_storage = AppStorage.getInstance(context);
	}

	public static VehicleSheetMgr getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new VehicleSheetMgr(context);
		}
		return instance;
	}

	/**
	 * Reads every vehicle sheet under the app folder. False when the folder can't be listed.
	 */
	public boolean loadSheets()
	{
		m_sheets.clear();
		final File[] dirs = new File(m_storage.getAppDir()).listFiles();
		if (dirs == null)
		{
			return false;
		}
		for (File dir : dirs)
		{
			if (dir.isDirectory() && new File(dir, "vehicle_sheet").isFile())
			{
				IVehicleSheet sheet = readSheet(new File(dir, "vehicle_sheet"));
				if (sheet != null)
				{
					m_sheets.add(sheet);
				}
			}
		}
		Collections.sort(m_sheets);
		return true;
	}

	/**
	 * Reads the sheet at path (its folder or its file) and puts it in place of the loaded one with
	 * the same id. Null when it can't be read.
	 */
	public IVehicleSheet loadSheet(final String path)
	{
		File file = new File(path);
		if (file.isDirectory())
		{
			file = new File(file, "vehicle_sheet");
		}
		IVehicleSheet sheet = readSheet(file);
		if (sheet != null)
		{
			putSheet(sheet);
		}
		return sheet;
	}

	public List<IVehicleSheet> getSheets()
	{
		return m_sheets;
	}

	public String[] getSheetNames()
	{
		String[] names = new String[m_sheets.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = m_sheets.get(i).getName();
		}
		return names;
	}

	public String[] getSheetIds()
	{
		String[] ids = new String[m_sheets.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = m_sheets.get(i).getUniqueId();
		}
		return ids;
	}

	public IVehicleSheet getSheet(final int index)
	{
		return (index >= 0 && index < m_sheets.size()) ? m_sheets.get(index) : null;
	}

	/**
	 * The loaded sheet with this unique id, or stored at this path (its folder or its file).
	 */
	public IVehicleSheet getSheet(final String idOrPath)
	{
		if (idOrPath != null)
		{
			for (IVehicleSheet sheet : m_sheets)
			{
				if (idOrPath.equals(sheet.getUniqueId())
						|| idOrPath.equals(m_storage.getSheetDir(sheet))
						|| idOrPath.equals(m_storage.getVehicleSheetDir(sheet)))
				{
					return sheet;
				}
			}
		}
		return null;
	}

	/**
	 * The selected sheet, or the first one when none is selected or the selected one is gone.
	 */
	public IVehicleSheet getCurrentSheet()
	{
		IVehicleSheet sheet = getSheet(getPrefs().getString(PREF_CURRENT_SHEET, null));
		if (sheet == null && m_sheets.size() > 0)
		{
			sheet = m_sheets.get(0);
		}
		return sheet;
	}

	public void selectSheet(final String id)
	{
		getPrefs().edit().putString(PREF_CURRENT_SHEET, id).commit();
	}

	/**
	 * Writes the sheet to its folder and keeps it in the list. While a user is logged in, its
	 * profile is also uploaded, to the VehicleProfile row it already has if one is found.
	 */
	public boolean save(final IVehicleSheet sheet)
	{
		try
		{
			new File(m_storage.getSheetDir(sheet)).mkdirs();
			ObjectStore.writeToFile(sheet, m_storage.getVehicleSheetDir(sheet));
		}
		catch (IOException e)
		{
			Log.e("VEHICLE_SHEET", "Cannot write " + sheet.getName() + " : " + e.getMessage());
			return false;
		}
		putSheet(sheet);
		// A sheet read from disk has no parse object: its profile row is fetched first, so the
		// upload updates that row instead of adding another.
		sheet.fetchParseObject(new VehicleProfileFetchCallback(sheet));
		return true;
	}

	/**
	 * Removes the sheet, its folder (results included) and its images.
	 */
	public void delete(final IVehicleSheet sheet)
	{
		m_storage.deleteSheetDir(sheet);
		removeSheet(sheet.getUniqueId());
		if (sheet.getUniqueId().equals(getPrefs().getString(PREF_CURRENT_SHEET, null)))
		{
			getPrefs().edit().remove(PREF_CURRENT_SHEET).commit();
		}
	}

	private void putSheet(final IVehicleSheet sheet)
	{
		removeSheet(sheet.getUniqueId());
		m_sheets.add(sheet);
		Collections.sort(m_sheets);
	}

	private void removeSheet(final String id)
	{
		for (int i = 0; i < m_sheets.size(); i++)
		{
			if (m_sheets.get(i).getUniqueId().equals(id))
			{
				m_sheets.remove(i);
				return;
			}
		}
	}

	private IVehicleSheet readSheet(final File file)
	{
		try
		{
			return (IVehicleSheet) ObjectStore.readFromFile(file.getPath());
		}
		catch (Exception e)
		{
			Log.e("VEHICLE_SHEET", "Cannot read " + file.getPath() + " : " + e.getMessage());
			return null;
		}
	}

	private SharedPreferences getPrefs()
	{
		return m_storage.getPrefs();
	}
}
