package com.briletor.data;

import java.io.Serializable;

/**
 * The weather a power run is corrected for: temperature in degree C, station pressure in hPa,
 * relative humidity in %, when it was taken (ms) and whether it could be had at all.
 */
public class WeatherConditions implements Serializable
{
	private static final long serialVersionUID = 1L;
	private double m_dTemperature;
	private double m_dPressure;
	private double m_dHumidity;
	private long m_lTimestamp;
	private boolean m_bAvailable;

	public WeatherConditions(double dTemperature, double dPressure, double dHumidity, long lTimestamp,
			boolean bAvailable)
	{
		m_dTemperature = dTemperature;
		m_dPressure = dPressure;
		m_dHumidity = dHumidity;
		m_lTimestamp = lTimestamp;
		m_bAvailable = bAvailable;
	}

	public double getTemperature()
	{
		return m_dTemperature;
	}

	public double getPressure()
	{
		return m_dPressure;
	}

	public double getHumidity()
	{
		return m_dHumidity;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public boolean isAvailable()
	{
		return m_bAvailable;
	}

	/**
	 * Partial pressure of the water vapour in hPa (Magnus formula for the saturation pressure).
	 */
	public double getVaporPressure()
	{
		double saturation = 6.1078 * Math.pow(10.0, 7.5 * m_dTemperature / (237.3 + m_dTemperature));
		return saturation * m_dHumidity / 100.0;
	}

	/**
	 * Pressure of the dry air in hPa.
	 */
	public double getDryPressure()
	{
		return m_dPressure - getVaporPressure();
	}
}
