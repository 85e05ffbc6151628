/*
 * Each gear pairs a fixed GearNumber with a ratio that can be changed later. Sorting follows the
 * declaration order of the GearNumber constants, so GEAR_NUMBER_1 comes before GEAR_NUMBER_6
 * whatever the ratios or the translated labels. getLabel looks up the string resource that the
 * gear's constant carries.
 */
package com.briletor.data.vehicle;

import android.content.res.Resources;

import com.briletor.R;

import java.io.Serializable;

/**
 * A gear of the gearbox and its ratio. Sorted by gear number.
 */
public class VehicleGear implements Serializable, Comparable<VehicleGear>
{
	private static final long serialVersionUID = 1L;

	public enum GearNumber
	{
		/**
		 * The order of these constants is the sort order used by compareTo, so a new gear must be
		 * placed by its number.
		 */
		GEAR_NUMBER_1(R.string.gear_number_1),
		GEAR_NUMBER_2(R.string.gear_number_2),
		GEAR_NUMBER_3(R.string.gear_number_3),
		GEAR_NUMBER_4(R.string.gear_number_4),
		GEAR_NUMBER_5(R.string.gear_number_5),
		GEAR_NUMBER_6(R.string.gear_number_6);

		private final int m_nLabelId;

		GearNumber(int nLabelId)
		{
			m_nLabelId = nLabelId;
		}

		public int getLabelId()
		{
			return m_nLabelId;
		}
	}

	private GearNumber m_number;
	private double m_dRatio;

	public VehicleGear(GearNumber number, double dRatio)
	{
		m_number = number;
		m_dRatio = dRatio;
	}

	public GearNumber getNumber()
	{
		return m_number;
	}

	public double getRatio()
	{
		return m_dRatio;
	}

	public void setRatio(double dRatio)
	{
		m_dRatio = dRatio;
	}

	/**
	 * The gear's name, such as "2nd gear".
	 */
	public String getLabel(Resources res)
	{
		return res.getString(m_number.getLabelId());
	}

	@Override
	public int compareTo(VehicleGear other)
	{
		return m_number.compareTo(other.m_number);
	}
}
