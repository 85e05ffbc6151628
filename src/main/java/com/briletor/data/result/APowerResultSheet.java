package com.briletor.data.result;

import android.hardware.SensorManager;

import com.briletor.R;
import com.briletor.data.AppStorage;
import com.briletor.data.ParametersManager;
import com.briletor.data.UnitsManager;
import com.briletor.data.WeatherConditions;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.SheetParameter;
import com.briletor.data.vehicle.VehicleGear;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Power run: power and torque along the trip, from the forward acceleration and speed samples and
 * the result's own copy of the vehicle parameters. At each sample the force at the wheels is
 * mass x acceleration + aerodynamic drag + rolling resistance; times the speed it gives the wheel
 * power, divided by the transmission efficiency the engine power, multiplied by the chosen norm's
 * factor the corrected power. The engine speed follows from the speed, the tire circumference and
 * the overall ratio. Power in kW, torque in N.m, engine speed in rpm.
 */
public abstract class APowerResultSheet extends AResultSheet
{
	private static final long serialVersionUID = 1L;

	/** Rolling resistance coefficient of a car tire on asphalt. */
	static final double ROLLING_RESISTANCE = 0.015;
	/** Specific gas constant of dry air, J/(kg.K). */
	static final double AIR_GAS_CONSTANT = 287.05;
	/** Efficiency of the drivetrain by TransmissionType: front, rear, four-wheel drive, automatic. */
	static final double[] TRANSMISSION_EFFICIENCY = { 0.90, 0.87, 0.82, 0.80 };
	/** Half width of the acceleration's moving average per smoothing level, in s. */
	static final double SMOOTHING_STEP = 0.1;

	static final String[] CORRECTION_PARAMETERS = { "CorrectionNorm", "Temperature", "Pressure", "Humidity" };
	static final String[] METHOD_PARAMETERS = { "Weight", "AddedWeight", "SCX", "TireDim", "FinalRatio",
		"TransmissionType", "StartRev" };

	protected Map<String, SheetParameter> m_correctionParams = new LinkedHashMap<String, SheetParameter>();
	protected Map<String, SheetParameter> m_methodParams = new LinkedHashMap<String, SheetParameter>();
	protected boolean m_correctionDisabled;
	/** Wheel power shown instead of engine power (ParamDisplayWheelHp): no norm applies then. */
	protected boolean m_wheelPower;
	protected long m_weatherTimestamp;
	protected boolean m_weatherAvailable;

	// Computed curves over the samples above StartRev, and the peaks' indexes in them.
	private transient double[] m_revs;
	private transient double[] m_powers;
	private transient double[] m_torques;
	private transient int m_powerPeak;
	private transient int m_torquePeak;

	protected APowerResultSheet(Type nType, AppStorage config)
	{
		super(nType, config);
		for (String name : CORRECTION_PARAMETERS)
			m_correctionParams.put(name, new SheetParameter(name));
		for (String name : METHOD_PARAMETERS)
			m_methodParams.put(name, new SheetParameter(name));
		m_correctionParams.get("CorrectionNorm").setValue(Integer.valueOf(0));
	}

	/** The gear the run was made in (a copy). */
	public abstract VehicleGear getGear();

	public abstract void setGear(VehicleGear gear);

	/** Gearbox ratio of the run's gear times the final ratio. */
	protected abstract double getOverallRatio();

	/** Takes the correction settings of the Parameters screen. */
	public void initialize()
	{
		ParametersManager parameters = ParametersManager.getInstance(m_config.getPrefs());
		setCorrection(parameters.getCorrection());
		m_wheelPower = m_config.isWheelHpDisplayed();
	}

	@Override
	public ResultType getResultType()
	{
		return ResultType.POWER;
	}

	/** Also copies the vehicle's parameters into the result. */
	@Override
	public void setVehicleSheet(IVehicleSheet vehicleSheet)
	{
		super.setVehicleSheet(vehicleSheet);
		if (vehicleSheet != null)
		{
			for (String name : METHOD_PARAMETERS)
			{
				SheetParameter parameter = vehicleSheet.getParameter(name);
				if (parameter != null)
					m_methodParams.get(name).setValue(parameter.getValue());
			}
			clearCache();
		}
	}

	@Override
	public boolean isShared()
	{
		return true;
	}

	public List<SheetParameter> getCorrectionParameters()
	{
		return new ArrayList<SheetParameter>(m_correctionParams.values());
	}

	public List<SheetParameter> getMethodParameters()
	{
		return new ArrayList<SheetParameter>(m_methodParams.values());
	}

	public SheetParameter getCorrectionParameter(Integer index)
	{
		return getCorrectionParameters().get(index);
	}

	public SheetParameter getMethodParameter(Integer index)
	{
		return getMethodParameters().get(index);
	}

	/** A correction or method parameter of the result, by name; null if there is none. */
	public SheetParameter getParameter(String name)
	{
		SheetParameter parameter = m_methodParams.get(name);
		return (parameter != null ? parameter : m_correctionParams.get(name));
	}

	public ParametersManager.ECorrection getCorrection()
	{
		return ParametersManager.ECorrection.values()[(int) number("CorrectionNorm", 0)];
	}

	public void setCorrection(ParametersManager.ECorrection correction)
	{
		m_correctionParams.get("CorrectionNorm").setValue(Integer.valueOf(correction.ordinal()));
		clearCache();
	}

	public void setCorrected(boolean corrected)
	{
		setCorrectionDisabled(!corrected);
	}

	public void setCorrectionDisabled(boolean disabled)
	{
		m_correctionDisabled = disabled;
		clearCache();
	}

	public boolean isCorrectionEnabled()
	{
		return !m_correctionDisabled;
	}

	public boolean isCorrectionExempt()
	{
		return m_wheelPower;
	}

	/** Stores the weather as the result's Temperature, Pressure and Humidity. */
	public void setWeatherConditions(WeatherConditions weather)
	{
		m_correctionParams.get("Temperature").setValue(Double.valueOf(weather.getTemperature()));
		m_correctionParams.get("Pressure").setValue(Double.valueOf(weather.getPressure()));
		m_correctionParams.get("Humidity").setValue(Double.valueOf(weather.getHumidity()));
		m_weatherTimestamp = weather.getTimestamp();
		m_weatherAvailable = weather.isAvailable();
		clearCache();
	}

	private WeatherConditions getWeatherConditions()
	{
		return new WeatherConditions(number("Temperature", ParametersManager.DEFAULT_TEMPERATURE),
				number("Pressure", ParametersManager.DEFAULT_PRESSURE),
				number("Humidity", ParametersManager.DEFAULT_HUMIDITY), m_weatherTimestamp, m_weatherAvailable);
	}

	/** The weather was never fetched or is older than ParametersManager.WEATHER_MAX_AGE at the run. */
	public boolean isWeatherOutOfDate()
	{
		return !m_weatherAvailable || m_timestamp * 1000L - m_weatherTimestamp > ParametersManager.WEATHER_MAX_AGE;
	}

	/** What the engine power is multiplied by: the norm's factor, or 1 without correction. */
	private double getCorrectionFactor()
	{
		if (!isCorrectionEnabled() || isCorrectionExempt())
			return 1.0;
		return getCorrection().getFactor(getWeatherConditions());
	}

	@Override
	public void clearCache()
	{
		m_revs = null;
	}

	protected double number(String name, double defaultValue)
	{
		SheetParameter parameter = getParameter(name);
		Object value = (parameter != null ? parameter.getValue() : null);
		return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
	}

	/** Rolling circumference in m of a tire such as "205/55 R16" (width mm / aspect % / rim inches). */
	private static double getTireCircumference(String tireDim)
	{
		Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)?)\\D+(\\d+(?:\\.\\d+)?)\\D+(\\d+(?:\\.\\d+)?)").matcher(tireDim != null ? tireDim : "");
		if (!matcher.find())
			return Double.NaN;
		double width = Double.parseDouble(matcher.group(1));
		double aspect = Double.parseDouble(matcher.group(2));
		double rim = Double.parseDouble(matcher.group(3));
		return Math.PI * (rim * 25.4 + 2 * width * aspect / 100) / 1000;
	}

	/** Air density in kg/m3 from the result's pressure and temperature. */
	private double getAirDensity()
	{
		return number("Pressure", ParametersManager.DEFAULT_PRESSURE) * 100
				/ (AIR_GAS_CONSTANT * (number("Temperature", ParametersManager.DEFAULT_TEMPERATURE) + 273.15));
	}

	private double getTransmissionEfficiency()
	{
		return TRANSMISSION_EFFICIENCY[(int) number("TransmissionType", 0)];
	}

	private void compute()
	{
		double mass = number("Weight", 0) + number("AddedWeight", 0);
		double scx = number("SCX", 0);
		Object tireDim = getParameter("TireDim").getValue();
		double circumference = getTireCircumference(tireDim != null ? tireDim.toString() : null);
		double ratio = getOverallRatio();
		double startRev = number("StartRev", 0);
		double density = getAirDensity();
		double efficiency = getTransmissionEfficiency();
		double factor = getCorrectionFactor();
		double halfWindow = m_smoothing * SMOOTHING_STEP;

		List<double[]> points = new ArrayList<double[]>();
		for (int i = 0; i < m_sampleCount; i++)
		{
			double speed = m_speeds[i] / 3.6;
			double rev = speed / circumference * 60 * ratio;
			if (!(rev >= startRev && rev > 0))
				continue;
			// Centered moving average of the acceleration over the smoothing window
			double sum = 0;
			int count = 0;
			for (int j = i; j >= 0 && m_times[i] - m_times[j] <= halfWindow; j--, count++)
				sum += m_accels[j];
			for (int j = i + 1; j < m_sampleCount && m_times[j] - m_times[i] <= halfWindow; j++, count++)
				sum += m_accels[j];
			double accel = sum / count;
			double force = mass * accel + 0.5 * density * scx * speed * speed
					+ ROLLING_RESISTANCE * mass * SensorManager.GRAVITY_EARTH;
			double wheelPower = force * speed / 1000;
			double power = (m_wheelPower ? wheelPower : wheelPower / efficiency * factor);
			double torque = power * 1000 / (rev * 2 * Math.PI / 60);
			points.add(new double[] { rev, power, torque });
		}

		int count = points.size();
		m_revs = new double[count];
		m_powers = new double[count];
		m_torques = new double[count];
		m_powerPeak = -1;
		m_torquePeak = -1;
		for (int i = 0; i < count; i++)
		{
			double[] point = points.get(i);
			m_revs[i] = point[0];
			m_powers[i] = point[1];
			m_torques[i] = point[2];
			if (m_powerPeak < 0 || m_powers[i] > m_powers[m_powerPeak])
				m_powerPeak = i;
			if (m_torquePeak < 0 || m_torques[i] > m_torques[m_torquePeak])
				m_torquePeak = i;
		}
	}

	private void ensureComputed()
	{
		if (m_revs == null)
			compute();
	}

	public double[] getRevs()
	{
		ensureComputed();
		return m_revs;
	}

	public double[] getPowers()
	{
		ensureComputed();
		return m_powers;
	}

	public double[] getTorques()
	{
		ensureComputed();
		return m_torques;
	}

	/** Peak power in kW, 0 without any sample above StartRev. */
	public double getPower()
	{
		ensureComputed();
		return (m_powerPeak >= 0 ? m_powers[m_powerPeak] : 0);
	}

	public double getTorque()
	{
		ensureComputed();
		return (m_torquePeak >= 0 ? m_torques[m_torquePeak] : 0);
	}

	public int getPowerRev()
	{
		ensureComputed();
		return (m_powerPeak >= 0 ? (int) Math.round(m_revs[m_powerPeak]) : 0);
	}

	public int getTorqueRev()
	{
		ensureComputed();
		return (m_torquePeak >= 0 ? (int) Math.round(m_revs[m_torquePeak]) : 0);
	}

	@Override
	public boolean isComplete()
	{
		ensureComputed();
		return getPower() > 0;
	}

	/** 6 and 7: the power and torque labels, -1 when the run gave no power. */
	@Override
	public byte getFlags()
	{
		return (byte) (isComplete() ? 6 : -1);
	}

	@Override
	public byte getState()
	{
		return (byte) (isComplete() ? 7 : -1);
	}

	@Override
	public String formatValues(UnitsManager units)
	{
		return units.formatValueWithUnit("unit_power", getPower()) + " @ " + getPowerRev() + " rpm";
	}

	@Override
	public String formatSummary(UnitsManager units)
	{
		return units.formatValueWithUnit("unit_torque", getTorque()) + " @ " + getTorqueRev() + " rpm";
	}

	/** "Power", with the norm when the power is corrected to one. */
	@Override
	public String getDisplayName()
	{
		String name = getString(R.string.power);
		if (isCorrectionEnabled() && !isCorrectionExempt())
			name += " " + getCorrection().name().replace('_', ' ');
		return name;
	}

	@Override
	public int getSheetId()
	{
		return R.string.result_share_power;
	}

	@Override
	public int getShareTextId()
	{
		return R.string.result_web_power;
	}

	@Override
	protected void writeExtra(DataOutputStream dos) throws IOException
	{
		dos.writeBoolean(m_correctionDisabled);
		dos.writeBoolean(m_wheelPower);
		dos.writeLong(m_weatherTimestamp);
		dos.writeBoolean(m_weatherAvailable);
		List<SheetParameter> parameters = getCorrectionParameters();
		parameters.addAll(getMethodParameters());
		dos.writeInt(parameters.size());
		for (SheetParameter parameter : parameters)
		{
			dos.writeUTF(parameter.getName());
			Object value = parameter.getValue();
			if (value instanceof Integer)
			{
				dos.writeByte('I');
				dos.writeInt((Integer) value);
			}
			else if (value instanceof Number)
			{
				dos.writeByte('D');
				dos.writeDouble(((Number) value).doubleValue());
			}
			else
			{
				dos.writeByte('S');
				writeString(dos, (value != null ? value.toString() : null));
			}
		}
	}

	@Override
	protected void readExtra(DataInputStream dis) throws IOException
	{
		m_correctionDisabled = dis.readBoolean();
		m_wheelPower = dis.readBoolean();
		m_weatherTimestamp = dis.readLong();
		m_weatherAvailable = dis.readBoolean();
		int count = dis.readInt();
		for (int i = 0; i < count; i++)
		{
			String name = dis.readUTF();
			int kind = dis.readByte();
			Object value = (kind == 'I' ? Integer.valueOf(dis.readInt())
					: kind == 'D' ? Double.valueOf(dis.readDouble()) : readString(dis));
			SheetParameter parameter = getParameter(name);
			if (parameter != null)
				parameter.setValue(value);
		}
	}

	@Override
	protected void writeCsvExtra(FileWriter writer) throws IOException
	{
		writeCsvLine(writer, "correctionDisabled", Boolean.toString(m_correctionDisabled));
		writeCsvLine(writer, "wheelPower", Boolean.toString(m_wheelPower));
		writeCsvLine(writer, "weather", Long.toString(m_weatherTimestamp), Boolean.toString(m_weatherAvailable));
		List<SheetParameter> parameters = getCorrectionParameters();
		parameters.addAll(getMethodParameters());
		for (SheetParameter parameter : parameters)
		{
			Object value = parameter.getValue();
			String kind = (value instanceof Integer ? "I" : value instanceof Number ? "D" : "S");
			writeCsvLine(writer, "parameter", parameter.getName(), kind, (value != null ? value.toString() : null));
		}
		writeCsvLine(writer, "power (kW)", Double.toString(getPower()), Integer.toString(getPowerRev()));
		writeCsvLine(writer, "torque (N.m)", Double.toString(getTorque()), Integer.toString(getTorqueRev()));
	}

	@Override
	protected void readCsvExtra(List<String> cells) throws IOException
	{
		String key = cells.get(0);
		if (key.equals("correctionDisabled"))
			m_correctionDisabled = Boolean.parseBoolean(cells.get(1));
		else if (key.equals("wheelPower"))
			m_wheelPower = Boolean.parseBoolean(cells.get(1));
		else if (key.equals("weather"))
		{
			m_weatherTimestamp = Long.parseLong(cells.get(1));
			m_weatherAvailable = Boolean.parseBoolean(cells.get(2));
		}
		else if (key.equals("parameter") && getParameter(cells.get(1)) != null)
		{
			String value = cells.get(3);
			getParameter(cells.get(1)).setValue(value == null ? null
					: cells.get(2).equals("I") ? Integer.valueOf(value)
					: cells.get(2).equals("D") ? (Object) Double.valueOf(value) : value);
		}
	}
}
