package com.briletor.calibration;

/**
 * Latest trip values shared with the display, written by LiveSpeedTracker.
 */
public class TripData {
	public static double speed;
	public static double acceleration;
	public static double distance;
	public static double elapsed;
}
