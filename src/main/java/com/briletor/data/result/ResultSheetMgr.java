package com.briletor.data.result;

import android.content.Context;
import android.util.Log;

import com.briletor.data.AppStorage;
import com.briletor.data.ISheet;
import com.briletor.data.Per1FileFilter;
import com.briletor.data.PerFileFilter;
import com.briletor.data.vehicle.IVehicleSheet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Creates, saves, loads and exports result sheets. A result is a file of its own in its vehicle's
 * folder, named by its date: ".per" for a timed run (BASIC), ".per1" for a power run. An instance
 * lists the results of one vehicle by setup, newest first.
 */
public class ResultSheetMgr
{
	/** The sheet may not leave the app as an image: it is not an accurate, complete measure. */
	public static class SheetNotExportableException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public SheetNotExportableException(String message)
		{
			super(message);
		}
	}

	static final int EXPORT_WIDTH = 1000;
	static final int EXPORT_HEIGHT = 700;

	private final IVehicleSheet m_vehicleSheet;
	private final AppStorage m_storage;
	/** The vehicle's results, read without their samples, newest first. */
	private List<IResultSheet> m_results = new ArrayList<IResultSheet>();

	public ResultSheetMgr(IVehicleSheet vehicleSheet, AppStorage storage)
	{
		m_vehicleSheet = vehicleSheet;
		m_storage = storage;
		refresh();
	}

	public static IResultSheet createSheet(ISheet.Type type, AppStorage storage)
	{
		switch (type)
		{
			case BASIC:
				return new BasicResultSheet(storage);
			default:
				return new ExpertResultSheet(storage);
		}
	}

	private static String getExtension(IResultSheet sheet)
	{
		return (sheet.getType() == ISheet.Type.BASIC ? ".per" : ".per1");
	}

	/** Writes the sheet to a new file in dir, named by its date, and returns that file. */
	public static File save(String dir, IResultSheet sheet) throws IOException
	{
		new File(dir).mkdirs();
		String name = baseName(sheet);
		File file = new File(dir, name + getExtension(sheet));
		for (int i = 2; file.exists(); i++)
			file = new File(dir, name + " (" + i + ")" + getExtension(sheet));
		save(dir, sheet, new FileOutputStream(file));
		sheet.setFile(file);
		return file;
	}

	/**
	 * Rewrites the sheet over file. It is written beside it first and replaces it only once
	 * written, so a failed write leaves the old file.
	 */
	public static void save(String dir, IResultSheet sheet, File file) throws IOException
	{
		File written = new File(file.getPath() + ".tmp");
		save(dir, sheet, new FileOutputStream(written));
		file.delete();
		written.renameTo(file);
	}

	/** Writes the sheet to out, which it closes. */
	public static void save(String dir, IResultSheet sheet, FileOutputStream out) throws IOException
	{
		try
		{
			sheet.writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads a result file, or gives null when it can't be read. full false skips the samples
	 * (enough to list results). basic is the type the file's extension tells (.per); the type
	 * stored in the file wins when they differ.
	 */
	public static IResultSheet load(File file, boolean full, boolean basic, AppStorage storage)
	{
		try
		{
			ISheet.Type type = (basic ? ISheet.Type.BASIC : ISheet.Type.EXPERT);
			FileInputStream in = new FileInputStream(file);
			try
			{
				type = AResultSheet.readHeader(new DataInputStream(in));
			}
			finally
			{
				in.close();
			}
			AResultSheet sheet = (AResultSheet) createSheet(type, storage);
			in = new FileInputStream(file);
			try
			{
				sheet.readNative(in, full);
			}
			finally
			{
				in.close();
			}
			sheet.setFile(file);
			return sheet;
		}
		catch (IOException e)
		{
			Log.e("RESULT_SHEET", "Cannot read " + file + " : " + e.getMessage());
			return null;
		}
	}

	/** Draws the sheet's chart as a PNG file in dir and returns its path. */
	public static String exportImage(String dir, IResultSheet sheet, IVehicleSheet vehicleSheet, Context context)
		throws IOException, SheetNotExportableException
	{
		if (!sheet.isLocked())
			throw new SheetNotExportableException("Result not complete or not accurate");
		if (vehicleSheet != null)
			sheet.attachVehicleSheet(vehicleSheet);
		BaseResultChart chart = (sheet.getType() == ISheet.Type.BASIC ? new BasicResultChart(context, null)
				: new PowerResultChart(context, null));
		chart.setResultSheet(sheet);
		new File(dir).mkdirs();
		File file = new File(dir, baseName(sheet) + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			chart.exportPng(EXPORT_WIDTH, EXPORT_HEIGHT, out);
		}
		finally
		{
			out.close();
		}
		return file.getAbsolutePath();
	}

	/** Writes the sheet's data as a CSV file in dir and returns its path. */
	public static String exportData(String dir, IResultSheet sheet, IVehicleSheet vehicleSheet, Context context)
		throws IOException
	{
		if (vehicleSheet != null)
			sheet.attachVehicleSheet(vehicleSheet);
		new File(dir).mkdirs();
		File file = new File(dir, baseName(sheet) + ".csv");
		FileWriter writer = new FileWriter(file);
		try
		{
			sheet.writeCsv(context, writer);
		}
		finally
		{
			writer.close();
		}
		return file.getAbsolutePath();
	}

	private static String baseName(IResultSheet sheet)
	{
		return ((AResultSheet) sheet).m_config.getDateFormat().format(new Date(sheet.getTimestamp() * 1000L));
	}

	/** Reads the vehicle's folder. */
	private void refresh()
	{
		List<File> files = new ArrayList<File>();
		File dir = new File(m_storage.getSheetDir(m_vehicleSheet));
		File[] basic = dir.listFiles(new PerFileFilter(m_storage));
		File[] power = dir.listFiles(new Per1FileFilter(m_storage));
		if (basic != null)
			files.addAll(Arrays.asList(basic));
		if (power != null)
			files.addAll(Arrays.asList(power));
		m_results = new ArrayList<IResultSheet>();
		for (File file : files)
		{
			IResultSheet sheet = load(file, false, file.getName().endsWith(".per"), m_storage);
			if (sheet != null)
				m_results.add(sheet);
		}
		Collections.sort(m_results);
	}

	/** The results of a setup, without their samples, newest first. */
	private List<IResultSheet> getResults(String setupId)
	{
		List<IResultSheet> results = new ArrayList<IResultSheet>();
		for (IResultSheet sheet : m_results)
			if (sheet.getVehicleSetup() != null && sheet.getVehicleSetup().getId().equals(setupId))
				results.add(sheet);
		return results;
	}

	public int getResultCount(String setupId)
	{
		return getResults(setupId).size();
	}

	/** The index-th result of a setup, newest first, fully read and attached to the vehicle. */
	public IResultSheet getResult(int index, String setupId)
	{
		File file = getResults(setupId).get(index).getFile();
		IResultSheet sheet = load(file, true, file.getName().endsWith(".per"), m_storage);
		if (sheet != null)
			sheet.attachVehicleSheet(m_vehicleSheet);
		return sheet;
	}
}
