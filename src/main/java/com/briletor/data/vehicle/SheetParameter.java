package com.briletor.data.vehicle;

import android.content.res.Resources;

import com.briletor.data.AppStorage;
import com.briletor.data.ParametersManager;
import com.briletor.data.UnitsManager;

import java.io.Serializable;

/**
 * A named value of a vehicle or result sheet: a Double for numbers, a String for TireDim and an
 * Integer for TransmissionType and CorrectionNorm. It carries what its editor needs: the unit key
 * of UnitsManager (or a fixed unit label), the limits a value must be within and the narrower
 * range outside which it only warns, all in metric. Each known name starts with a usable default.
 * Sorted by name.
 */
public class SheetParameter implements Serializable, Comparable<SheetParameter>
{
	private static final long serialVersionUID = 1L;
	private String m_sName;
	private Serializable m_value;
	private String m_sUnitKey;
	private String m_sUnitLabel;
	private double m_dLowerLimit = -Double.MAX_VALUE;
	private double m_dUpperLimit = Double.MAX_VALUE;
	private double m_dWarningLowerLimit = -Double.MAX_VALUE;
	private double m_dWarningUpperLimit = Double.MAX_VALUE;

	public SheetParameter(String szName)
	{
		m_sName = szName;
		if ("Pitch".equals(szName))
			setNumber(0.0, null, "\u00B0", -15, 15, -5, 5);
		else if ("StartRev".equals(szName))
			setNumber(2000.0, null, "rpm", 500, 20000, 1000, 9000);
		else if ("FinalRatio".equals(szName))
			setNumber(4.0, null, "", 1, 10, 2.5, 6);
		else if ("TireDim".equals(szName))
			m_value = "205/55 R16";
		else if ("EngineDisplacement".equals(szName))
			setNumber(1600.0, null, "cm\u00B3", 50, 10000, 600, 8000);
		else if ("Weight".equals(szName))
			setNumber(1200.0, null, "kg", 100, 5000, 500, 3000);
		else if ("AddedWeight".equals(szName))
			setNumber(80.0, null, "kg", 0, 1000, 0, 400);
		else if ("SCX".equals(szName))
			setNumber(0.65, null, "m\u00B2", 0.1, 3, 0.3, 1.2);
		else if ("TransmissionType".equals(szName))
			m_value = Integer.valueOf(0);
		else if ("CorrectionNorm".equals(szName))
			m_value = Integer.valueOf(0);
		else if ("Temperature".equals(szName))
			setNumber(20.0, null, "\u00B0C", -40, 60, -20, 45);
		else if ("Pressure".equals(szName))
			setNumber(1013.25, null, "hPa", 500, 1100, 850, 1050);
		else if ("Humidity".equals(szName))
			setNumber(50.0, "unit_percent", null, 0, 100, 0, 100);
		else
			m_value = Double.valueOf(0.0);
	}

	private void setNumber(double dValue, String szUnitKey, String szUnitLabel, double dLower,
			double dUpper, double dWarningLower, double dWarningUpper)
	{
		m_value = Double.valueOf(dValue);
		m_sUnitKey = szUnitKey;
		m_sUnitLabel = szUnitLabel;
		m_dLowerLimit = dLower;
		m_dUpperLimit = dUpper;
		m_dWarningLowerLimit = dWarningLower;
		m_dWarningUpperLimit = dWarningUpper;
	}

	public String getName()
	{
		return m_sName;
	}

	public Object getValue()
	{
		return m_value;
	}

	public void setValue(Object value)
	{
		m_value = (Serializable) value;
	}

	/**
	 * The UnitsManager key converting this value, or null when its unit is fixed (getUnitLabel).
	 */
	public String getUnitKey()
	{
		return m_sUnitKey;
	}

	/**
	 * The fixed unit label, or null when getUnitKey gives the unit.
	 */
	public String getUnitLabel()
	{
		return m_sUnitLabel;
	}

	public double getLowerLimit()
	{
		return m_dLowerLimit;
	}

	public double getUpperLimit()
	{
		return m_dUpperLimit;
	}

	public double getWarningLowerLimit()
	{
		return m_dWarningLowerLimit;
	}

	public double getWarningUpperLimit()
	{
		return m_dWarningUpperLimit;
	}

	/**
	 * The string resource named after the parameter (R.string.TireDim...), 0 if there is none.
	 */
	public int getLabelId(Resources res)
	{
		return res.getIdentifier(m_sName, "string", "com.briletor");
	}

	public String getLabel(Resources res)
	{
		int id = getLabelId(res);
		return (id != 0 ? res.getString(id) : m_sName);
	}

	/**
	 * The value as shown to the user, with its unit.
	 */
	public String formatValue(UnitsManager units)
	{
		if ("CorrectionNorm".equals(m_sName))
			return ParametersManager.ECorrection.values()[(Integer) m_value].name().replace('_', ' ');
		if (!(m_value instanceof Double))
			return String.valueOf(m_value);
		double value = ((Double) m_value).doubleValue();
		if (m_sUnitKey != null)
			return units.formatValueWithUnit(m_sUnitKey, value);
		String text = AppStorage.twoDecimalFormat.format(value);
		return (m_sUnitLabel == null || m_sUnitLabel.length() == 0) ? text : text + " " + m_sUnitLabel;
	}

	@Override
	public int compareTo(SheetParameter other)
	{
		return m_sName.compareTo(other.m_sName);
	}

	@Override
	public String toString()
	{
		return m_sName + " = " + m_value;
	}
}
