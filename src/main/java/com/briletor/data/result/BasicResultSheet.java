package com.briletor.data.result;

import com.briletor.R;
import com.briletor.data.AppStorage;
import com.briletor.data.UnitsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.util.List;

/**
 * Timed run: the time to 100 km/h (60 mph in imperial units) and the times and speeds at the
 * three distances of UnitsManager, in the units set by setUnits. Times in s, speeds in km/h; a
 * value the run did not reach is NaN.
 */
public class BasicResultSheet extends AResultSheet
{
	private static final long serialVersionUID = 1L;

	private UnitsManager.EDistance m_distanceUnit = UnitsManager.EDistance.METER;
	private UnitsManager.ESpeed m_speedUnit = UnitsManager.ESpeed.KPH;
	/** Speed time, then time and speed at each of the three distances; null until computed. */
	private transient double[] m_values;

	public BasicResultSheet(AppStorage config)
	{
		super(Type.BASIC, config);
		if (config != null)
		{
			UnitsManager units = UnitsManager.getInstance(config.getPrefs());
			setUnits((UnitsManager.EDistance) units.getUnit("unit_distance").getUnitEnum(),
					(UnitsManager.ESpeed) units.getUnit("unit_speed").getUnitEnum());
		}
	}

	public void setUnits(UnitsManager.EDistance distanceUnit, UnitsManager.ESpeed speedUnit)
	{
		m_distanceUnit = distanceUnit;
		m_speedUnit = speedUnit;
		clearCache();
	}

	@Override
	public ResultType getResultType()
	{
		return ResultType.TIMED_RUN;
	}

	@Override
	public void clearCache()
	{
		m_values = null;
	}

	private double getTargetSpeed()
	{
		return UnitsManager.getAccelTargetSpeed(m_speedUnit);
	}

	private double[] getTargetDistances()
	{
		return UnitsManager.getDistances(m_distanceUnit);
	}

	private double[] values()
	{
		if (m_values == null)
			m_values = compute();
		return m_values;
	}

	/**
	 * Within each interval the tracker integrates a constant acceleration, so the speed is linear
	 * in time and the distance quadratic: the crossings are solved exactly in that model.
	 */
	private double[] compute()
	{
		double[] values = new double[7];
		java.util.Arrays.fill(values, Double.NaN);
		double target = getTargetSpeed();
		double[] distances = getTargetDistances();
		for (int i = 1; i < m_sampleCount; i++)
		{
			double dt = m_times[i] - m_times[i - 1];
			double v0 = m_speeds[i - 1] / 3.6;
			double accel = (dt > 0 ? (m_speeds[i] / 3.6 - v0) / dt : 0);
			if (Double.isNaN(values[0]) && m_speeds[i] >= target && m_speeds[i] > m_speeds[i - 1])
				values[0] = m_times[i - 1] + Math.max(0, (target / 3.6 - v0) / accel);
			for (int k = 0; k < 3; k++)
			{
				if (Double.isNaN(values[1 + 2 * k]) && m_distances[i] >= distances[k])
				{
					double x = crossingTime(v0, accel, distances[k] - m_distances[i - 1], dt);
					values[1 + 2 * k] = m_times[i - 1] + x;
					values[2 + 2 * k] = (v0 + accel * x) * 3.6;
				}
			}
		}
		return values;
	}

	/** Time to cover gap from speed v0 at a constant accel, within [0, dt]. */
	private static double crossingTime(double v0, double accel, double gap, double dt)
	{
		double x;
		if (gap <= 0)
			x = 0;
		else if (Math.abs(accel) < 1e-9)
			x = (v0 > 0 ? gap / v0 : dt);
		else
		{
			double delta = v0 * v0 + 2 * accel * gap;
			x = (delta >= 0 ? (Math.sqrt(delta) - v0) / accel : dt);
		}
		return Math.min(Math.max(x, 0), dt);
	}

	public double getSpeedAccelTime()
	{
		return values()[0];
	}

	public double getDistance1Time()
	{
		return values()[1];
	}

	public double getDistance2Time()
	{
		return values()[3];
	}

	public double getDistance2Speed()
	{
		return values()[4];
	}

	public double getDistance3Time()
	{
		return values()[5];
	}

	public double getDistance3Speed()
	{
		return values()[6];
	}

	@Override
	public boolean isComplete()
	{
		for (double value : values())
			if (Double.isNaN(value))
				return false;
		return m_sampleCount > 0;
	}

	/** 0: the speed time label, or -1 when the speed was not reached. */
	@Override
	public byte getFlags()
	{
		return (byte) (Double.isNaN(getSpeedAccelTime()) ? -1 : 0);
	}

	/** The label of the furthest distance reached (1 to 3), -1 for none. */
	@Override
	public byte getState()
	{
		for (int k = 2; k >= 0; k--)
			if (!Double.isNaN(values()[1 + 2 * k]))
				return (byte) (k + 1);
		return -1;
	}

	@Override
	public String formatValues(UnitsManager units)
	{
		return AppStorage.twoDecimalFormat.format(getSpeedAccelTime()) + " s";
	}

	@Override
	public String formatSummary(UnitsManager units)
	{
		int k = getState() - 1;
		if (k < 0)
			return "";
		return AppStorage.twoDecimalFormat.format(values()[1 + 2 * k]) + " s - "
				+ units.formatValueWithUnit("unit_speed", values()[2 + 2 * k]);
	}

	@Override
	public String getDisplayName()
	{
		return getString(R.string.accel);
	}

	@Override
	public int getSheetId()
	{
		return R.string.result_share_timed_run;
	}

	@Override
	public int getShareTextId()
	{
		return R.string.result_web_timed_run;
	}

	@Override
	protected void writeExtra(DataOutputStream dos)
	{
	}

	@Override
	protected void readExtra(DataInputStream dis)
	{
	}

	@Override
	protected void writeCsvExtra(FileWriter writer)
	{
	}

	@Override
	protected void readCsvExtra(List<String> cells)
	{
	}
}
