/*
 * Unit for values in degrees per G: every conversion returns the amount unchanged, and formatting
 * appends the degree-per-G symbol. getUnitEnum and getUnitName return null, so callers comparing
 * unit enums must allow for that.
 */
package com.briletor.data;

public class DegreePerGUnit 
	implements UnitType
{
	final UnitsManager units;
	
	public DegreePerGUnit(final UnitsManager unitsManager)
	{
		units = unitsManager;
	}

    public String toString()
    {
    	return "\u00B0/G";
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
	    // Concatenation gives Java's default double text without rounding, e.g. 1.5 becomes "1.5".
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
