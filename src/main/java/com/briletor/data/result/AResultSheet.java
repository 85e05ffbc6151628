/*
 * Holds one result's trip samples as four parallel arrays (time in s, forward acceleration, speed,
 * distance), together with the vehicle, setup, timestamp, smoothing level and synced flag. It
 * moves them between the live tracker, a binary file, a gzip backup and a CSV text. load copies
 * from the tracker, and writeNative and readNative define the binary layout, with subclass data
 * placed by writeExtra and readExtra between the vehicle and the samples, so each pair must stay
 * in step. load, readNative and readCsv each end with clearCache, so subclasses recompute their
 * lazily derived values from the new samples.
 */
package com.briletor.data.result;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.parse.ParseObject;
import com.briletor.R;
import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.SpecificCalibration;
import com.briletor.data.ASheet;
import com.briletor.data.AppStorage;
import com.briletor.data.ParametersManager;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleSetup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Shared part of the result sheets: the trip samples taken from the live speed tracker (time s,
 * forward acceleration m/s2, speed km/h, distance m), the vehicle and setup the run was made with,
 * and the file formats. Subclasses compute their values from the samples, lazily, until
 * clearCache.
 */
public abstract class AResultSheet extends ASheet implements IResultSheet
{
	private static final long serialVersionUID = 1L;

	public enum ResultType { TIMED_RUN, POWER }

	/** "BTRS" at the start of every native result file. */
	static final int FILE_MAGIC = 0x42545253;
	/**
	 * readHeader rejects only files with a higher version; any lower or equal version is read with
	 * this same layout.
	 */
	static final int FILE_VERSION = 1;
	/** The tracker's low-rate mode: 30 samples or fewer in the one-second calibration. */
	static final double MIN_CALIBRATION_SAMPLES = 30;
	/**
	 * readCsv treats lines before the first line exactly equal to this text as key/value metadata
	 * and every later line as a sample row.
	 */
	static final String CSV_COLUMNS = "time (s),acceleration (m/s2),speed (km/h),distance (m)";

	/**
	 * Not part of Java serialization; load replaces it, and getString and formatDate dereference
	 * it, so they need a non-null storage.
	 */
	protected transient AppStorage m_config;
	protected transient File m_file;
	protected transient ParseObject m_parseObject;
	/**
	 * Transient for Java serialization, yet writeNative embeds it in the native file as a
	 * length-prefixed serialized block.
	 */
	protected transient IVehicleSheet m_vehicleSheet;
	protected VehicleSetup m_setup;
	protected long m_timestamp;
	protected int m_smoothing;
	/**
	 * load sets it from the calibration sample count; the file and CSV readers restore the stored
	 * value.
	 */
	protected boolean m_synced = true;
	/**
	 * Equals the length of each sample array, because allocate sets both together.
	 */
	protected int m_sampleCount;
	/**
	 * Parallel arrays: entry i of each of the four belongs to the same sample.
	 */
	protected double[] m_times = new double[0];
	protected double[] m_accels = new double[0];
	protected double[] m_speeds = new double[0];
	protected double[] m_distances = new double[0];

	/**
	 * With a null config the smoothing stays 0 until a file or CSV read sets it.
	 */
	protected AResultSheet(Type nType, AppStorage config)
	{
		super(nType);
		m_config = config;
		if (config != null)
			m_smoothing = ParametersManager.getInstance(config.getPrefs()).getSmoothing();
	}

	public abstract ResultType getResultType();

	/** Id of the ParseObject the result was uploaded as, null until shared. */
	public String getResultId()
	{
		return (m_parseObject != null ? m_parseObject.getObjectId() : null);
	}

	/** Smoothing level in use when the result was made (index of pref_array_smooth). */
	@Override
	public int getSheetIndex()
	{
		return m_smoothing;
	}

	/**
	 * Returns the array itself, so writing into it changes the samples without any clearCache
	 * call.
	 */
	public double[] getTimes()
	{
		return m_times;
	}

	public double[] getSpeeds()
	{
		return m_speeds;
	}

	public double[] getDistances()
	{
		return m_distances;
	}

	@Override
	public void load(LiveSpeedTracker speedTracker, SpecificCalibration calibration, AppStorage storage)
	{
		m_config = storage;
		// The loop indexes every tracker array up to count, so each must hold at least count
		// entries.
		int count = speedTracker.sampleCount();
		long[] timestamps = speedTracker.getTimestamps();
		allocate(count);
		for (int i = 0; i < count; i++)
		{
			// Divides by 1e9, so a timestamp of 2 500 000 000 becomes 2.5.
			m_times[i] = timestamps[i] / 1e9;
			m_accels[i] = speedTracker.getForwardAccel()[i];
			m_speeds[i] = speedTracker.getSpeeds()[i];
			m_distances[i] = speedTracker.getDistances()[i];
		}
		// Too slow a sensor (the tracker's low-rate mode): speed and distance are poorly integrated.
		m_synced = calibration.getSampleTotal() > MIN_CALIBRATION_SAMPLES;
		// Values derived from the previous samples would otherwise still be returned.
		clearCache();
	}

	/**
	 * Replaces the arrays instead of resizing them; a count of 0 gives empty arrays, and a
	 * negative count read from a damaged file throws NegativeArraySizeException.
	 */
	private void allocate(int count)
	{
		m_sampleCount = count;
		m_times = new double[count];
		m_accels = new double[count];
		m_speeds = new double[count];
		m_distances = new double[count];
	}

	@Override
	public long getTimestamp()
	{
		return m_timestamp;
	}

	@Override
	public void setTimestamp(long timestamp)
	{
		m_timestamp = timestamp;
	}

	@Override
	public File getFile()
	{
		return m_file;
	}

	@Override
	public void setFile(File file)
	{
		m_file = file;
	}

	@Override
	public ParseObject getParseObject()
	{
		return m_parseObject;
	}

	@Override
	public void setParseObject(ParseObject parseObject)
	{
		m_parseObject = parseObject;
	}

	@Override
	public IVehicleSheet getVehicleSheet()
	{
		return m_vehicleSheet;
	}

	/** Records the vehicle and its selected setup; null only detaches the vehicle. */
	@Override
	public void setVehicleSheet(IVehicleSheet vehicleSheet)
	{
		m_vehicleSheet = vehicleSheet;
		// A null vehicle leaves the recorded setup as it was.
		if (vehicleSheet != null)
			m_setup = vehicleSheet.getSelectedSetup();
	}

	/** Attaches the vehicle for display and sharing, keeping the recorded setup and parameters. */
	@Override
	public void attachVehicleSheet(IVehicleSheet vehicleSheet)
	{
		m_vehicleSheet = vehicleSheet;
	}

	@Override
	public VehicleSetup getVehicleSetup()
	{
		return m_setup;
	}

	@Override
	public void setVehicleSetup(VehicleSetup vehicleSetup)
	{
		m_setup = vehicleSetup;
	}

	@Override
	public boolean isSynced()
	{
		return m_synced;
	}

	/** An accurate, complete measure: only these may be exported as a sheet or shared on the web. */
	@Override
	public boolean isLocked()
	{
		return isComplete() && isSynced();
	}

	@Override
	public boolean isShared()
	{
		return false;
	}

	/** Newest first. */
	@Override
	public int compareTo(IResultSheet other)
	{
		// Arguments are reversed: this at 200 and other at 100 give a negative value, so the newer
		// sheet sorts first.
		return Long.compare(other.getTimestamp(), m_timestamp);
	}

	@Override
	public void shareTo(Activity activity, String action)
	{
		new ResultSharer(activity, this, action).share();
	}

	/** Rereads the file (vehicle, setup, samples) and drops the computed values. */
	@Override
	public void reload()
	{
		// Without a file only the cache is cleared; on an IOException the fields already read keep
		// their new values, because readNative assigns them as it goes.
		if (m_file != null && m_file.exists())
		{
			try
			{
				FileInputStream in = new FileInputStream(m_file);
				try
				{
					readFrom(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				Log.e("RESULT_SHEET", "Cannot reload " + m_file + " : " + e.getMessage());
			}
		}
		clearCache();
	}

	protected String getString(int resId)
	{
		return m_config.getResources().getString(resId);
	}

	protected String formatDate()
	{
		// The timestamp is in seconds and Date takes milliseconds: 90 becomes 90 000.
		return m_config.getDateFormat().format(new Date(m_timestamp * 1000L));
	}

	// ## Native format

	@Override
	public void writeTo(FileOutputStream out) throws IOException
	{
		writeNative(out);
	}

	/**
	 * Order: magic, version, type ordinal, timestamp, smoothing, synced, setup flag and three
	 * nullable strings, vehicle byte count and bytes, subclass extra, sample count, then four
	 * doubles per sample.
	 */
	void writeNative(OutputStream out) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(out));
		dos.writeInt(FILE_MAGIC);
		dos.writeShort(FILE_VERSION);
		// Stored as the Type ordinal, which readHeader maps back by index, so reordering Type
		// changes how existing files read.
		dos.writeByte(m_type.ordinal());
		dos.writeLong(m_timestamp);
		dos.writeInt(m_smoothing);
		dos.writeBoolean(m_synced);
		dos.writeBoolean(m_setup != null);
		if (m_setup != null)
		{
			writeString(dos, m_setup.getName());
			writeString(dos, m_setup.getDescription());
			writeString(dos, m_setup.getId());
		}
		// A zero-length block marks a result with no vehicle.
		byte[] vehicle = new byte[0];
		if (m_vehicleSheet != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(m_vehicleSheet);
			// Closing flushes the object stream into bytes before toByteArray reads them.
			oos.close();
			vehicle = bytes.toByteArray();
		}
		dos.writeInt(vehicle.length);
		dos.write(vehicle);
		writeExtra(dos);
		dos.writeInt(m_sampleCount);
		for (int i = 0; i < m_sampleCount; i++)
		{
			dos.writeDouble(m_times[i]);
			dos.writeDouble(m_accels[i]);
			dos.writeDouble(m_speeds[i]);
			dos.writeDouble(m_distances[i]);
		}
		// Flushes the buffer without closing, so the caller's stream stays open and no bytes
		// remain held in the BufferedOutputStream.
		dos.flush();
	}

	@Override
	public void readFrom(FileInputStream in) throws IOException
	{
		readNative(in, true);
	}

	/** full false stops before the samples (enough to list and sort results). */
	void readNative(InputStream in, boolean full) throws IOException
	{
		DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
		Type type = readHeader(dis);
		// Checked before any field is assigned, so a file of the wrong type leaves the sheet
		// unchanged.
		if (type != m_type)
			throw new IOException("Result of type " + type + " read as " + m_type);
		m_timestamp = dis.readLong();
		m_smoothing = dis.readInt();
		m_synced = dis.readBoolean();
		// Reset so a file without a setup does not keep the previous one.
		m_setup = null;
		if (dis.readBoolean())
			m_setup = new VehicleSetup(readString(dis), readString(dis), readString(dis));
		// A negative stored length throws NegativeArraySizeException here.
		byte[] vehicle = new byte[dis.readInt()];
		dis.readFully(vehicle);
		// An empty block leaves the current vehicle sheet in place rather than clearing it.
		if (vehicle.length > 0)
		{
			try
			{
				m_vehicleSheet = (IVehicleSheet) new ObjectInputStream(new ByteArrayInputStream(vehicle)).readObject();
			}
			catch (ClassNotFoundException e)
			{
				throw new IOException("Unknown vehicle sheet class", e);
			}
		}
		readExtra(dis);
		// When full is false the sample arrays and count keep their previous contents.
		if (full)
		{
			allocate(dis.readInt());
			for (int i = 0; i < m_sampleCount; i++)
			{
				m_times[i] = dis.readDouble();
				m_accels[i] = dis.readDouble();
				m_speeds[i] = dis.readDouble();
				m_distances[i] = dis.readDouble();
			}
		}
		clearCache();
	}

	/** Checks the magic and version and returns the stored sheet type. */
	static Type readHeader(DataInputStream dis) throws IOException
	{
		if (dis.readInt() != FILE_MAGIC)
			throw new IOException("Not a result file");
		if (dis.readShort() > FILE_VERSION)
			throw new IOException("Result file from a newer version");
		int type = dis.readByte();
		// readByte is signed, so a stored ordinal above 127 comes back negative and is rejected
		// here.
		if (type < 0 || type >= Type.values().length)
			throw new IOException("Unknown result type " + type);
		return Type.values()[type];
	}

	/** The type-specific part, written between the vehicle and the samples. */
	protected abstract void writeExtra(DataOutputStream dos) throws IOException;

	protected abstract void readExtra(DataInputStream dis) throws IOException;

	static void writeString(DataOutputStream dos, String value) throws IOException
	{
		// The presence flag carries null, which writeUTF cannot take; writeUTF also throws
		// UTFDataFormatException above 65535 encoded bytes.
		dos.writeBoolean(value != null);
		if (value != null)
			dos.writeUTF(value);
	}

	static String readString(DataInputStream dis) throws IOException
	{
		return (dis.readBoolean() ? dis.readUTF() : null);
	}

	// ## Backup: the native format, compressed

	@Override
	public void exportTo(Context context, FileOutputStream out)
	{
		try
		{
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			writeNative(gzip);
			// finish writes the gzip trailer without closing the caller's stream; an IOException
			// is only logged, so callers see no failure.
			gzip.finish();
		}
		catch (IOException e)
		{
			Log.e("RESULT_SHEET", "Cannot back up the result : " + e.getMessage());
		}
	}

	@Override
	public void readBackup(FileInputStream in) throws IOException
	{
		readNative(new GZIPInputStream(in), true);
	}

	/** Reads the native form from the stream. */
	@Override
	public void readStream(FileInputStream in) throws IOException
	{
		readFrom(in);
	}

	// ## CSV: "key,value" lines, then the sample table

	@Override
	public void writeCsv(Context context, FileWriter writer) throws IOException
	{
		// readCsv skips this line because it starts with '#'.
		writer.write("# " + context.getString(R.string.app_name) + "\n");
		writeCsvLine(writer, "type", m_type.name());
		writeCsvLine(writer, "timestamp", Long.toString(m_timestamp));
		writeCsvLine(writer, "smoothing", Integer.toString(m_smoothing));
		writeCsvLine(writer, "synced", Boolean.toString(m_synced));
		if (m_vehicleSheet != null)
			writeCsvLine(writer, "vehicle", m_vehicleSheet.getName());
		if (m_setup != null)
			writeCsvLine(writer, "setup", m_setup.getName(), m_setup.getDescription(), m_setup.getId());
		writeCsvExtra(writer);
		writer.write(CSV_COLUMNS + "\n");
		for (int i = 0; i < m_sampleCount; i++)
			writer.write(m_times[i] + "," + m_accels[i] + "," + m_speeds[i] + "," + m_distances[i] + "\n");
		writer.flush();
	}

	@Override
	public void readCsv(FileInputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		List<double[]> samples = new ArrayList<double[]>();
		boolean table = false;
		String line;
		while ((line = reader.readLine()) != null)
		{
			// Blank and '#' lines are skipped anywhere, including inside the sample table.
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			if (table)
			{
				// A row with fewer than four cells throws ArrayIndexOutOfBoundsException, and bad
				// numbers throw NumberFormatException rather than IOException.
				String[] cells = line.split(",");
				samples.add(new double[] { Double.parseDouble(cells[0]), Double.parseDouble(cells[1]),
						Double.parseDouble(cells[2]), Double.parseDouble(cells[3]) });
				continue;
			}
			if (line.equals(CSV_COLUMNS))
			{
				table = true;
				continue;
			}
			List<String> cells = splitCsv(line);
			String key = cells.get(0);
			// A type line that matches fails this test and falls through to readCsvExtra like an
			// unknown key.
			if (key.equals("type") && !cells.get(1).equals(m_type.name()))
				throw new IOException("Result of type " + cells.get(1) + " read as " + m_type);
			else if (key.equals("timestamp"))
				m_timestamp = Long.parseLong(cells.get(1));
			else if (key.equals("smoothing"))
				m_smoothing = Integer.parseInt(cells.get(1));
			else if (key.equals("synced"))
				m_synced = Boolean.parseBoolean(cells.get(1));
			else if (key.equals("setup"))
				m_setup = new VehicleSetup(cells.get(1), cells.get(2), cells.get(3));
			else
				readCsvExtra(cells);
		}
		// A header with no rows after it is accepted and gives zero samples.
		if (!table)
			throw new IOException("No samples in the CSV data");
		// Rows go into a list first because their count is only known at the end of the text.
		allocate(samples.size());
		for (int i = 0; i < m_sampleCount; i++)
		{
			double[] sample = samples.get(i);
			m_times[i] = sample[0];
			m_accels[i] = sample[1];
			m_speeds[i] = sample[2];
			m_distances[i] = sample[3];
		}
		clearCache();
	}

	protected abstract void writeCsvExtra(FileWriter writer) throws IOException;

	/** cells: the key, then its values ("" for an empty value). */
	protected abstract void readCsvExtra(List<String> cells) throws IOException;

	/** A null value is written as an empty cell and read back as null. */
	static void writeCsvLine(FileWriter writer, String key, String... values) throws IOException
	{
		// A value a"b is written as "a""b"; null gives an empty cell, while an empty string gives
		// "" and reads back as an empty string.
		StringBuilder sb = new StringBuilder(key);
		for (String value : values)
		{
			sb.append(',');
			if (value != null)
				sb.append('"').append(value.replace("\"", "\"\"")).append('"');
		}
		writer.write(sb.append('\n').toString());
	}

	/**
	 * wasQuoted tells an empty quoted cell from an empty unquoted one: key,"", splits into "key",
	 * "" and null.
	 */
	static List<String> splitCsv(String line)
	{
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false, wasQuoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (quoted)
			{
				// A doubled quote inside quotes adds one literal quote, and i++ skips the second
				// one.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
				{
					cell.append('"');
					i++;
				}
				else if (c == '"')
					quoted = false;
				else
					cell.append(c);
			}
			else if (c == '"')
				quoted = wasQuoted = true;
			else if (c == ',')
			{
				cells.add(wasQuoted || cell.length() > 0 ? cell.toString() : null);
				cell.setLength(0);
				wasQuoted = false;
			}
			else
				cell.append(c);
		}
		cells.add(wasQuoted || cell.length() > 0 ? cell.toString() : null);
		return cells;
	}
}
