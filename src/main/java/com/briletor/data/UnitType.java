/*
 * Contract for a measurement unit: converting amounts from and to metric and to imperial, and
 * rendering them as plain text, a formatted value or a value with its unit.
 */
package com.briletor.data;

public interface UnitType
{
	public Enum getUnitEnum();
	public String getUnitName();

    public double fromMetric(double amount);

    public double toMetric(double amount);
    public double toImperial(double amount);

    public String toPlainString(double amount);
    public String formatValue(double amount);
    public String formatWithUnit(double amount);
}
