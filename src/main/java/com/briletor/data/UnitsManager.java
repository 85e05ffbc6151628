/*
 * Turns metric values into the units chosen in the preferences, and formats them. A manager is
 * cached per SharedPreferences object. getUnit reads the stored choice on every call and wraps its
 * factor, label and number format in a new ScaledUnit. The format and label helpers delegate to
 * that ScaledUnit. The static helpers give run distances and target speeds in metric. The distance
 * labels come from the cached instance, so getInstance must have run before them.
 */
package com.briletor.data;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.briletor.R;

import java.text.DecimalFormat;

/**
 * Reads the unit preferences (unit_speed, unit_distance, unit_accel, unit_power, unit_torque) and
 * hands out the UnitType objects converting the metric values (km/h, m, m/s2, kW, N.m) to the
 * units in force. The preferences are read on every call, so a change in Parameters applies at once.
 */
public class UnitsManager
{
	/**
	 * Read by the static getDistanceLabel, so it is null until getInstance has been called once.
	 */
	private static UnitsManager instance;

	public enum ESpeed
	{
		/**
		 * Each constant holds how many metric units one of it is worth, for example 1 mph =
		 * 1.609344 km/h, so 100 km/h reads as 100 / 1.609344 = 62.14 mph before formatting.
		 */
		KPH(1.0, "km/h"), MPH(1.609344, "mph");

		final double m_dMetricPerUnit;
		final String m_sLabel;

		ESpeed(double dMetricPerUnit, String sLabel)
		{
			m_dMetricPerUnit = dMetricPerUnit;
			m_sLabel = sLabel;
		}
	}

	public enum EDistance
	{
		METER(1.0, "m"), FOOT(0.3048, "ft");

		final double m_dMetricPerUnit;
		final String m_sLabel;

		EDistance(double dMetricPerUnit, String sLabel)
		{
			m_dMetricPerUnit = dMetricPerUnit;
			m_sLabel = sLabel;
		}
	}

	public enum EAccel
	{
		METER_PER_S2(1.0, "m/s\u00B2"), G(9.80665, "G");

		final double m_dMetricPerUnit;
		final String m_sLabel;

		EAccel(double dMetricPerUnit, String sLabel)
		{
			m_dMetricPerUnit = dMetricPerUnit;
			m_sLabel = sLabel;
		}
	}

	public enum EPower
	{
		KW(1.0, "kW"), HP(0.745699872, "hp"), PS(0.73549875, "ch");

		final double m_dMetricPerUnit;
		final String m_sLabel;

		EPower(double dMetricPerUnit, String sLabel)
		{
			m_dMetricPerUnit = dMetricPerUnit;
			m_sLabel = sLabel;
		}
	}

	public enum ETorque
	{
		NM(1.0, "N.m"), LBFT(1.3558179483, "lb.ft"), KGM(9.80665, "kg.m");

		final double m_dMetricPerUnit;
		final String m_sLabel;

		ETorque(double dMetricPerUnit, String sLabel)
		{
			m_dMetricPerUnit = dMetricPerUnit;
			m_sLabel = sLabel;
		}
	}

	private final SharedPreferences m_prefs;

	private UnitsManager(final SharedPreferences prefs)
	{
		m_prefs = prefs;
	}

	public static UnitsManager getInstance(final SharedPreferences prefs)
	{
		// Compares by identity: passing another preferences object replaces the shared manager,
		// while the same one keeps it.
		if (instance == null || instance.m_prefs != prefs)
		{
			instance = new UnitsManager(prefs);
		}
		return instance;
	}

	/**
	 * The fourth ScaledUnit argument is always the imperial unit of that quantity, used only by
	 * toImperial. An unknown key returns null, so formatValue, formatValueWithUnit and
	 * getUnitLabel then throw a NullPointerException.
	 */
	public UnitType getUnit(final String key)
	{
		if ("unit_speed".equals(key))
		{
			ESpeed speed = getSpeed(m_prefs);
			return new ScaledUnit(speed, speed.m_dMetricPerUnit, speed.m_sLabel,
					ESpeed.MPH.m_dMetricPerUnit, AppStorage.oneDecimalFormat);
		}
		else if ("unit_distance".equals(key))
		{
			EDistance distance = getDistance(m_prefs);
			return new ScaledUnit(distance, distance.m_dMetricPerUnit, distance.m_sLabel,
					EDistance.FOOT.m_dMetricPerUnit, AppStorage.oneDecimalFormat);
		}
		else if ("unit_accel".equals(key))
		{
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			// The same holds for power, torque, speed and distance.
			EAccel accel = EAccel.valueOf(m_prefs.getString(key, EAccel.METER_PER_S2.name()));
			return new ScaledUnit(accel, accel.m_dMetricPerUnit, accel.m_sLabel,
					EAccel.G.m_dMetricPerUnit, AppStorage.twoDecimalFormat);
		}
		else if ("unit_power".equals(key))
		{
			// With nothing stored, power shows in PS with the label "ch", not in kW.
			EPower power = EPower.valueOf(m_prefs.getString(key, EPower.PS.name()));
			return new ScaledUnit(power, power.m_dMetricPerUnit, power.m_sLabel,
					EPower.HP.m_dMetricPerUnit, AppStorage.oneDecimalFormat);
		}
		else if ("unit_torque".equals(key))
		{
			ETorque torque = ETorque.valueOf(m_prefs.getString(key, ETorque.NM.name()));
			return new ScaledUnit(torque, torque.m_dMetricPerUnit, torque.m_sLabel,
					ETorque.LBFT.m_dMetricPerUnit, AppStorage.oneDecimalFormat);
		}
		else if ("unit_percent".equals(key))
		{
			return new PercentUnit(this);
		}
		else if ("unit_degree_per_g".equals(key))
		{
			return new DegreePerGUnit(this);
		}
		return null;
	}

	public String formatValue(final String key, final double metric)
	{
		return getUnit(key).formatValue(metric);
	}

	public String formatValueWithUnit(final String key, final double metric)
	{
		return getUnit(key).formatWithUnit(metric);
	}

	public String getUnitLabel(final String key)
	{
		return getUnit(key).toString();
	}

	/**
	 * The three distances of a timed run, in metres: 100 m, 400 m and 1000 m, or 60 ft, 330 ft and
	 * a quarter mile.
	 */
	public static double[] getDistances(final EDistance distance)
	{
		// Values stay in metres. For example, 60 ft x 0.3048 = 18.288 m, 330 ft = 100.584 m, and
		// 1320 ft = 402.336 m for the quarter mile.
		if (distance == EDistance.FOOT)
		{
			final double foot = EDistance.FOOT.m_dMetricPerUnit;
			return new double[] { 60 * foot, 330 * foot, 1320 * foot };
		}
		return new double[] { 100.0, 400.0, 1000.0 };
	}

	/**
	 * The speed of the "speed accel" time in km/h: 100 km/h or 60 mph.
	 */
	public static double getAccelTargetSpeed(final ESpeed speed)
	{
		// Returns km/h in both cases: 60 mph becomes 60 x 1.609344 = 96.56 km/h, so callers
		// compare against metric speeds whatever unit is shown.
		return (speed == ESpeed.MPH) ? 60 * ESpeed.MPH.m_dMetricPerUnit : 100.0;
	}

	public static String getFirstDistanceLabel(final Resources res)
	{
		return getDistanceLabel(res, 0);
	}

	public static String getSecondDistanceLabel(final Resources res)
	{
		return getDistanceLabel(res, 1);
	}

	public static String getThirdDistanceLabel(final Resources res)
	{
		return getDistanceLabel(res, 2);
	}

	public static String getPrimaryUnitLabel(final Resources res)
	{
		return getFirstDistanceLabel(res);
	}

	public static String getSecondaryUnitLabel(final Resources res)
	{
		return getSecondDistanceLabel(res);
	}

	public static String getTertiaryUnitLabel(final Resources res)
	{
		return getThirdDistanceLabel(res);
	}

	private static String getDistanceLabel(final Resources res, final int index)
	{
		// Indexes 0 to 2 follow the same order as the array from getDistances, so label i names
		// distance i.
		final int[] labels = (getDistance(instance.m_prefs) == EDistance.FOOT)
				? new int[] { R.string.distance_60_ft, R.string.distance_330_ft, R.string.distance_quarter_mile }
				: new int[] { R.string.distance_100_m, R.string.distance_400_m, R.string.distance_1000_m };
		return res.getString(labels[index]);
	}

	private static ESpeed getSpeed(final SharedPreferences prefs)
	{
		return ESpeed.valueOf(prefs.getString("unit_speed", ESpeed.KPH.name()));
	}

	private static EDistance getDistance(final SharedPreferences prefs)
	{
		return EDistance.valueOf(prefs.getString("unit_distance", EDistance.METER.name()));
	}

	/**
	 * A unit that is the metric one times a factor: metric = amount * metricPerUnit.
	 */
	static class ScaledUnit implements UnitType
	{
		final Enum m_unit;
		final double m_dMetricPerUnit;
		final String m_sLabel;
		/**
		 * Factor of the imperial unit, independent of the chosen one: mph, ft, G, hp or lb.ft
		 * depending on the quantity.
		 */
		final double m_dMetricPerImperial;
		final DecimalFormat m_format;

		ScaledUnit(Enum unit, double dMetricPerUnit, String sLabel, double dMetricPerImperial,
				DecimalFormat format)
		{
			m_unit = unit;
			m_dMetricPerUnit = dMetricPerUnit;
			m_sLabel = sLabel;
			m_dMetricPerImperial = dMetricPerImperial;
			m_format = format;
		}

		public String toString()
		{
			return m_sLabel;
		}

		@Override
		public Enum getUnitEnum()
		{
			return m_unit;
		}

		@Override
		public String getUnitName()
		{
			return m_unit.name();
		}

		@Override
		public double fromMetric(double amount)
		{
			// Metric to this unit: 50 kW in hp gives 50 / 0.745699872 = 67.05.
			return amount / m_dMetricPerUnit;
		}

		@Override
		public double toMetric(double amount)
		{
			return amount * m_dMetricPerUnit;
		}

		@Override
		public double toImperial(double amount)
		{
			return amount / m_dMetricPerImperial;
		}

		/** The amount, already in this unit, as text. */
		@Override
		public String toPlainString(double amount)
		{
			// Uses the format picked in getUnit, twoDecimalFormat for acceleration and
			// oneDecimalFormat for the other quantities.
			return m_format.format(amount);
		}

		/** The metric amount in this unit, as text. */
		@Override
		public String formatValue(double amount)
		{
			// Expects a metric amount, unlike toPlainString, so passing an already converted value
			// would convert it twice.
			return toPlainString(fromMetric(amount));
		}

		@Override
		public String formatWithUnit(double amount)
		{
			// The converted value, a space, then the unit label.
			return formatValue(amount) + " " + toString();
		}
	}
}
