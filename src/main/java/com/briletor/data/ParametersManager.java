package com.briletor.data;

import android.content.SharedPreferences;

/**
 * Reads and writes the measure settings of the Parameters screen: power correction and its norm,
 * location use, the weather, the start threshold and the smoothing.
 */
public class ParametersManager
{
	/** Stored weather older than this asks for an update. */
	public static final long WEATHER_MAX_AGE = 2L * 60L * 60L * 1000L;

	public static final double DEFAULT_TEMPERATURE = 20.0;
	public static final double DEFAULT_PRESSURE = 1013.25;
	public static final double DEFAULT_HUMIDITY = 50.0;
	public static final double DEFAULT_START_THRESHOLD = 0.5;
	public static final int DEFAULT_SMOOTHING = 1;

	private static ParametersManager instance;

	/**
	 * Engine power norms. getFactor gives what the measured power is multiplied by to bring it to
	 * the norm's reference conditions.
	 */
	public enum ECorrection
	{
		/** DIN 70020: 1013 hPa total pressure, 20 degree C. */
		DIN_70020
		{
			@Override
			public double getFactor(WeatherConditions weather)
			{
				return (1013.0 / weather.getPressure())
						* Math.sqrt((weather.getTemperature() + 273.15) / 293.15);
			}
		},
		/** SAE J1349: 990 hPa dry air, 25 degree C, 0.85 mechanical efficiency. */
		SAE_J1349
		{
			@Override
			public double getFactor(WeatherConditions weather)
			{
				return 1.18 * (990.0 / weather.getDryPressure())
						* Math.sqrt((weather.getTemperature() + 273.15) / 298.15) - 0.18;
			}
		},
		/** EEC 80/1269: 990 hPa dry air, 25 degree C. */
		EEC_80_1269
		{
			@Override
			public double getFactor(WeatherConditions weather)
			{
				return isoFactor(weather);
			}
		},
		/** ISO 1585: the same reference as EEC 80/1269. */
		ISO_1585
		{
			@Override
			public double getFactor(WeatherConditions weather)
			{
				return isoFactor(weather);
			}
		},
		/** JIS D1001: 99 kPa dry air, 25 degree C. */
		JIS_D1001
		{
			@Override
			public double getFactor(WeatherConditions weather)
			{
				return isoFactor(weather);
			}
		};

		public abstract double getFactor(WeatherConditions weather);

		static double isoFactor(WeatherConditions weather)
		{
			return Math.pow(990.0 / weather.getDryPressure(), 1.2)
					* Math.pow((weather.getTemperature() + 273.15) / 298.15, 0.6);
		}
	}

	private final SharedPreferences m_prefs;

	private ParametersManager(final SharedPreferences prefs)
	{
		m_prefs = prefs;
	}

	public static ParametersManager getInstance(final SharedPreferences prefs)
	{
		if (instance == null || instance.m_prefs != prefs)
		{
			instance = new ParametersManager(prefs);
		}
		return instance;
	}

	public boolean isCorrectionEnabled()
	{
		return m_prefs.getBoolean("ParamCorrection", true);
	}

	public ECorrection getCorrection()
	{
		return ECorrection.valueOf(m_prefs.getString("ParamCorrectionNorm", ECorrection.DIN_70020.name()));
	}

	public boolean isLocationEnabled()
	{
		return m_prefs.getBoolean("ParamLocation", true);
	}

	public WeatherConditions getWeatherConditions()
	{
		return new WeatherConditions(getDouble("ParamTemperature", DEFAULT_TEMPERATURE),
				getDouble("ParamPressure", DEFAULT_PRESSURE),
				getDouble("ParamHumidity", DEFAULT_HUMIDITY),
				m_prefs.getLong("ParamWeatherTimestamp", 0L),
				m_prefs.getBoolean("ParamWeatherAvailable", false));
	}

	/**
	 * Stores a fetched weather (degree C, hPa, %, to 0.01) as available now.
	 */
	public void setWeather(double temperature, double pressure, double humidity)
	{
		m_prefs.edit()
			.putString("ParamTemperature", AppStorage.twoDecimalFormat.format(temperature))
			.putString("ParamPressure", AppStorage.twoDecimalFormat.format(pressure))
			.putString("ParamHumidity", AppStorage.twoDecimalFormat.format(humidity))
			.putLong("ParamWeatherTimestamp", System.currentTimeMillis())
			.putBoolean("ParamWeatherAvailable", true)
			.commit();
	}

	public void setWeatherAvailable(boolean available)
	{
		m_prefs.edit().putBoolean("ParamWeatherAvailable", available).commit();
	}

	/**
	 * True when no weather was ever fetched or the stored one is older than WEATHER_MAX_AGE.
	 */
	public boolean isWeatherUpdateNeeded()
	{
		long timestamp = m_prefs.getLong("ParamWeatherTimestamp", 0L);
		return timestamp == 0L || System.currentTimeMillis() - timestamp > WEATHER_MAX_AGE;
	}

	/**
	 * Forward acceleration in m/s2 above which a power run starts.
	 */
	public double getStartThreshold()
	{
		return getDouble("ParamStartThreshold", DEFAULT_START_THRESHOLD);
	}

	/**
	 * Index of the smoothing in pref_array_smooth.
	 */
	public int getSmoothing()
	{
		return Integer.parseInt(m_prefs.getString("ParamSmoothing", String.valueOf(DEFAULT_SMOOTHING)));
	}

	/**
	 * A typed value left blank reads as the default, as a missing one does.
	 */
	private double getDouble(final String key, final double defaultValue)
	{
		String value = m_prefs.getString(key, "");
		return value.isEmpty() ? defaultValue : Double.parseDouble(value);
	}
}
