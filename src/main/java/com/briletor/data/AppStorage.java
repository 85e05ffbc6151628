/*
 * Keeps one shared instance that ties a Context, its default SharedPreferences and a date format
 * together, and builds every storage path from a single app directory. setAppDir saves that
 * directory in preferences and creates its subfolders, while getAppDir falls back to the saved
 * value and then to a fixed default. Sheet media files are named with the sheet's unique id
 * followed by an underscore, and VehicleSheetFileFilter relies on that to find, prune and delete a
 * sheet's images and avatars. A remote settings object can be cached with setSettingsObject, after
 * which fetchSettings answers from the cache instead of querying the backend.
 */
package com.briletor.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.briletor.data.vehicle.IVehicleSheet;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppStorage
{
    /**
     * Created lazily by getInstance and never cleared here, so it lives as long as the class.
     */
    private static AppStorage instance;
    
    /**
     * US symbols keep a dot as the decimal separator on any device locale, e.g. 3.456 formats as
     * "3.46" with twoDecimalFormat and "3.5" with oneDecimalFormat.
     */
    public static final DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##", decimalSymbols);
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#", decimalSymbols);
    
    private Context context;
    private String appDir;
    private SharedPreferences prefs;
    private ParseObject settingsObject;
    private SimpleDateFormat dateFormat;
    
    private AppStorage(final Context context)
    {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        dateFormat = new SimpleDateFormat("yyyy.MM.dd - HH.mm.ss", Locale.US);
    }
    
    /**
     * Returns null while no instance exists and the context is null; once an instance exists,
     * later contexts are ignored and the first caller's Context stays in use.
     */
    public static AppStorage getInstance(final Context context)
    {
        if (instance == null && context != null)
        {
            instance = new AppStorage(context);
        }
        return instance;
    }

    public SharedPreferences getPrefs()
    {
        return prefs;
    }

    public void setAppDir(final String storageDir)
    {
        appDir = storageDir;

        // File.mkdir creates only one level and returns false instead of throwing on failure, so
        // Media has to be created before Images and Avatars inside it.
        new File(getExportsDir()).mkdir();
        new File(getTmpDir()).mkdir();
        new File(getMediaDir()).mkdir();
        new File(getImagesDir()).mkdir();
        new File(getAvatarsDir()).mkdir();

        // commit writes synchronously, so getAppDir in a later process reads the new directory.
        prefs.edit().putString("app_dir", appDir).commit();
        
    	new File(getLogsDir()).mkdir();
    }

    public String getAppDir()
    {
        // Only when no directory was set in this process is the saved value, or the default path,
        // read and cached.
        if (appDir == null && prefs != null)
        {
            appDir = prefs.getString("app_dir", "/mnt/sdcard/BrileTor");
        }
        return appDir;
    }
    
    public String getLogsDir()
    {
        return getAppDir() + File.separator + "Logs";
    }
    
    public String getExportsDir()
    {
    	return getAppDir() + File.separator + "Exports";
    }
    
    public String getTmpDir()
    {
    	return getAppDir() + File.separator + "tmp";
    }
    
    public String getMediaDir()
    {
    	return getAppDir() + File.separator + "Media";
    }
    
    public String getImagesDir()
    {
    	return getMediaDir() + File.separator + "BrileTor Images";
    }
    
    public String getAvatarsDir()
    {
    	return getMediaDir() + File.separator + "Avatars";
    }

    public String getSheetDir(final IVehicleSheet vs)
    {
        // Each sheet gets a folder named by its unique id directly under the app directory.
        return getAppDir() + File.separator + vs.getUniqueId();
    }
    
    public String getVehicleSheetDir(final IVehicleSheet vs)
    {
    	return getSheetDir(vs) + File.separator + "vehicle_sheet";
    }

    /**
     * Returns null when the images folder can't be listed or holds no file for the sheet; on equal
     * modification times the file listed first wins.
     */
    public String getLatestImagePath(final IVehicleSheet vs)
    {
    	String latestPath = null;
    	final File mediaDir = new File(getImagesDir());
    	final File[] files = mediaDir.listFiles(new VehicleSheetFileFilter(this, vs));
    	File latestFile;
    	if (files != null && files.length > 0)
    	{
    		latestFile = files[0];
    		for (File file : files)
    		{
    			if (latestFile.lastModified() < file.lastModified())
    			{
    				latestFile = file;
    			}
    		}
    		latestPath = latestFile.getAbsolutePath();
    	}
    	return latestPath;
    }
    
    public String createImagePath(final IVehicleSheet vs)
    {
       	// For id "abc" at millisecond 1000 this gives Images/abc_1000.jpg; the underscore after
       	// the id is what VehicleSheetFileFilter splits on.
       	return getImagesDir() + File.separator
    	    + vs.getUniqueId() + "_" + System.currentTimeMillis() + ".jpg";
    }
    
    /**
     * Unlike getLatestImagePath this takes the first match in listing order, which is enough once
     * pruneAvatars has left a single file.
     */
    public String getAvatarPath(final IVehicleSheet vs)
    {
    	String latestPath = null;
    	final File mediaDir = new File(getAvatarsDir());
    	final File[] files = mediaDir.listFiles(new VehicleSheetFileFilter(this, vs));
    	if (files != null && files.length > 0)
    	{
    		latestPath = files[0].getAbsolutePath();
    	}
    	return latestPath;
    }
    
    public String createAvatarPath(final IVehicleSheet vs)
    {
       	return getAvatarsDir() + File.separator
    	    + vs.getUniqueId() + "_" + System.currentTimeMillis() + ".jpg";
    }
    
    public void pruneAvatars(final IVehicleSheet vs)
    {
    	final File mediaDir = new File(getAvatarsDir());
    	final File[] files = mediaDir.listFiles(new VehicleSheetFileFilter(this, vs));
    	// With zero or one matching avatar nothing is deleted.
    	if (files != null && files.length > 1)
    	{
    		List<File> sortedFiles = new ArrayList<File>(Arrays.asList(files));
    		
    		Collections.sort(sortedFiles, new ModifiedTimeComparator(this));
    		
    		// After sorting by ModifiedTimeComparator, entries are removed from the front until
    		// one is left, so the last file in that order is the one kept.
    		while (sortedFiles.size() > 1)
    		{
    			sortedFiles.get(0).delete();
    			sortedFiles.remove(0);
    		}
    	}    	
    }

    public SimpleDateFormat getDateFormat()
    {
        return dateFormat;
    }

	public boolean isSourceSurvey() 
	{
	    // Defaults to true, so the survey counts as enabled until disableSourceSurvey stores
	    // false.
	    return prefs.getBoolean("SourceSurvey", true);
    }
	
	public void disableSourceSurvey()
	{
	    prefs.edit().putBoolean("SourceSurvey", false).commit();
	}
	
	public void deleteSheetImages(final IVehicleSheet vs)
	{
		final File avatardir = new File(getAvatarsDir());
		final File imagedir = new File(getImagesDir());
    	final File[] avatars = avatardir.listFiles(new VehicleSheetFileFilter(this, vs));
    	final File[] images = imagedir.listFiles(new VehicleSheetFileFilter(this, vs));
    	// Either array is null when its folder can't be listed, hence the separate checks before
    	// merging.
    	List<File> cruftFiles = new ArrayList<File>();
		if (avatars != null && avatars.length > 0)
		{
			cruftFiles.addAll(Arrays.asList(avatars));
		}
		if (images != null && images.length > 0)
		{
			cruftFiles.addAll(Arrays.asList(images));
		}
		for (File cruftFile : cruftFiles)
		{
			cruftFile.delete();
		}
	}
	
	public void deleteSheetDir(final IVehicleSheet vs)
	{
		File topSheetDir = new File(getSheetDir(vs));
		// Media files live outside the sheet folder and are removed separately; the folder itself
		// is deleted last because File.delete only removes an empty directory.
		deleteRecursively(topSheetDir);
		deleteSheetImages(vs);
		topSheetDir.delete();
	}

	/**
	 * Empties the given directory without deleting it; each subdirectory is emptied first so its
	 * own delete can succeed.
	 */
	private void deleteRecursively(File topSheetDir) 
	{
		File[] files = topSheetDir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					deleteRecursively(file);
					file.delete();
				}
				else
				{
					file.delete();
				}
			}
		}
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public Resources getResources()
	{
		return context.getResources();
	}
	
	public void fetchSettings(final FindCallback<ParseObject> callback)
	{
		// Until a settings object is cached, queries at most one "ApplicationSettings" row in the
		// background; the caller must pass the result to setSettingsObject to cache it. Once
		// cached, the callback runs at once on the calling thread with a one-element list and a
		// null exception.
		if (settingsObject == null)
		{
			final ParseQuery<ParseObject> query = ParseQuery.getQuery("ApplicationSettings");
			query.setLimit(1);
			query.findInBackground(callback);
		}
		else
		{
			List<ParseObject> results = new ArrayList<ParseObject>();
			results.add(settingsObject);
			callback.done(results, null);
		}
	}
	
	public void setSettingsObject(final ParseObject settingsObject)
	{
		this.settingsObject = settingsObject;
	}

	public boolean isWheelHpDisplayed()
	{
		// Defaults to false when the preference was never stored.
		return prefs.getBoolean("ParamDisplayWheelHp", false);
	}
}
