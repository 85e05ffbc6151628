/*
 * Accepts regular files whose name, up to the first underscore, equals the sheet's unique id,
 * matching names built by AppStorage.createImagePath and createAvatarPath. For id "abc",
 * "abc_1000.jpg" passes and "abcd_1.jpg" does not; a name without any underscore is compared
 * whole.
 */
package com.briletor.data;

import android.util.Log;

import com.briletor.data.vehicle.IVehicleSheet;

import java.io.File;
import java.io.FileFilter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class VehicleSheetFileFilter implements FileFilter
{
	final AppStorage storage;
	private IVehicleSheet vs;
	
	public VehicleSheetFileFilter(final AppStorage appStorage, final IVehicleSheet vs)
	{
		storage = appStorage;
		this.vs = vs;
	}
    
	@Override
	public boolean accept(File file)
	{
		boolean passes = false;

		if (file.isFile())
		{
			String fileName = file.getName();
			// StringTokenizer skips leading delimiters, so "_abc_1.jpg" yields "abc"; a name made
			// only of underscores has no token, which throws, gets logged and rejects the file.
			final StringTokenizer nameTokens = new StringTokenizer(fileName, "_");
			try
			{
				String uniquePrefix = nameTokens.nextToken();
				passes = uniquePrefix.equals(vs.getUniqueId());
			}
			catch (NoSuchElementException nsee)
			{
				Log.w("CONFIGURATION", fileName + " : " + nsee.getLocalizedMessage());
			}
		}
		return passes;
	}
}
