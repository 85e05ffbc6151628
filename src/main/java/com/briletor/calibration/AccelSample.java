/*
 * Plain holder for one three-axis accelerometer reading or average.
 */
package com.briletor.calibration;

public class AccelSample {
	public double x;
	public double y;
	public double z;
}
