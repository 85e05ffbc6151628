/*
 * Percentage unit: all conversions return the amount unchanged, and formatting appends a percent
 * sign, e.g. 50 renders as "50.0 %". getUnitEnum and getUnitName return null, so code comparing
 * unit enums must handle that.
 */
package com.briletor.data;

public class PercentUnit
	implements UnitType
{
	final UnitsManager units;
	
	public PercentUnit(final UnitsManager unitsManager)
	{
		units = unitsManager;
	}

    public String toString()
    {
    	return "%";
    }

	@Override
	public Enum getUnitEnum() 
	{
	    return null;
	}
	
	@Override
	public String getUnitName() 
	{
	    return null;
	}
	
	@Override
	public double fromMetric(double amount) 
	{
	    return amount;
	}

	@Override
	public double toMetric(double amount) 
	{
	    return amount;
	}

	@Override
	public double toImperial(double amount) 
	{
		return amount;
	}

	@Override
	public String toPlainString(double amount) 
	{
	    return ""+amount;
	}

	@Override
    public String formatValue(double amount)
    {
        return toPlainString(amount);
    }

	@Override
    public String formatWithUnit(double amount)
    {
        return toPlainString(amount) + " " + toString();
    }
}
