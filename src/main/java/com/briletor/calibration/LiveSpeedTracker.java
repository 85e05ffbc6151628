/*
 * Turns accelerometer events into one straight-line run. startCalibration takes the reference
 * mean, gain and axis choice from a SpecificCalibration, and each event then yields a forward
 * acceleration. Once that value passes the start threshold, samples are smoothed and integrated
 * into speed in km/h and distance in m, then published to TripData and redrawn on the set view.
 * The run ends at 1000 m, at filtered acceleration below -3, after more than three seconds of
 * deceleration, or when the 6000-sample buffer is full.
 */
package com.briletor.calibration;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;

import com.briletor.data.AppStorage;
import com.briletor.data.ParametersManager;
import com.briletor.data.vehicle.IVehicleSheet;

public class LiveSpeedTracker extends AccelSensorBase {
	public static LiveSpeedTracker instance = null;

	public LiveSpeedTracker(CalibrationMessageHandler handler, SensorManager mgr, int axisMode) {
		super(mgr, axisMode);
		messageHandler = handler;
		timestamps = new long[SAMPLE_MAX];
		instance = this;
	}
	
	/**
	 * Does nothing until startCalibration sets active; stop clears it, so each run needs a new
	 * startCalibration.
	 */
	@Override
	public void start() {
		if(active)
			super.start();
	}
	@Override
	public void stop() {
		if(active){
			super.stop();
			active = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (listening) {
			remapAxes(event);
			if(null != baseline && null != calibrationPoints)
				applyCalibration(event);
			
			// Subtracting the reference mean leaves only the change since the specific
			// calibration; the tilt flag picks either Y scaled by 1/reference.z or negated Z
			// scaled by 1/reference.y.
			double yCalib = event.values[1] - reference.y;
			double zCalib = -(event.values[2] - reference.z);
			double accelFwd;
			if(useYAxis)
				accelFwd = yCalib * accelGain/reference.z * pitchCorrection;
			else
				accelFwd = zCalib * accelGain/reference.y * pitchCorrection;
			
			// Samples below startThreshold are dropped; the first sample above it becomes index 0
			// and the time origin for later timestamps.
			if (lastTimestamp == -1) {
				if (accelFwd > startThreshold) {
					sampleIndex++;
					lastTimestamp = event.timestamp;
					forwardAccel[sampleIndex] = accelFwd;
					
					hasData = true;
					messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_TRIP_START);
				}
			} else {
				sampleIndex++;
				timestamps[sampleIndex] = event.timestamp - lastTimestamp;
				forwardAccel[sampleIndex] = accelFwd;
				
				// Timestamps are nanoseconds since the run start and timestamps[0] is 0, so dt is
				// the gap to the previous sample in seconds.
				double t = (timestamps[sampleIndex] - timestamps[sampleIndex-1])/1e9;
				applyFilter();
				integrateSpeed(t);
				integrateDistance(t);
				updateStationary();

				hasData = true;
				// With lowSpeed set every sample is published, otherwise at most one every 40 ms.
				// elapsed keeps whole centiseconds, so 1234567890 ns gives 123 and then 1.23 s.
				if (lowSpeed || ((timestamps[sampleIndex] - lastRedrawTime) > 40000000)) {
					synchronized (instance) {
						TripData.speed = speeds[sampleIndex];
						TripData.elapsed = timestamps[sampleIndex]/10000000/100.0;
						TripData.acceleration = filteredAccel[sampleIndex];
						TripData.distance = distances[sampleIndex];
					}
					
					plotView.postInvalidate();
					lastRedrawTime = timestamps[sampleIndex];
				}
				
				if (	(distances[sampleIndex] > 1000.0)
					||	(filteredAccel[sampleIndex] < -3.0)	// Détection arrêt
					||	(stationary)
					||	((sampleIndex+1) >= SAMPLE_MAX)) {
					stop();
					messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_TRIP_STOP_OK);
				}
			}
		}
	}
	
	/**
	 * Exponential smoothing: a previous value of 1.0 and a new value of 2.0 give 0.17*2 + 0.83*1 =
	 * 1.17.
	 */
	private void applyFilter() {
		filteredAccel[sampleIndex] =	(1.0 - filterWeight) * forwardAccel[sampleIndex]
					  				+ filterWeight * filteredAccel[sampleIndex-1];
	}
	
	/**
	 * Euler step on the previous raw acceleration; 3.6 converts m/s to km/h, so 2 m/s2 over 0.01 s
	 * adds 0.072 km/h.
	 */
	private void integrateSpeed(double dt) {
		speeds[sampleIndex] = speeds[sampleIndex-1] + forwardAccel[sampleIndex-1]*dt*3.6;
	}
	
	private void integrateDistance(double dt) {
		distances[sampleIndex] = 0.5*forwardAccel[sampleIndex-1]*dt*dt + (speeds[sampleIndex-1]/3.6*dt) + distances[sampleIndex-1];
	}
	
	/**
	 * Negative filtered acceleration held for more than 3 s sets stationary, and any non-negative
	 * sample restarts the wait.
	 */
	private void updateStationary() {
		if (filteredAccel[sampleIndex] < 0) {
			if (stillSince >= 0) {
				if (timestamps[sampleIndex] - stillSince > 3000000000L)
					stationary = true;
			} else
				stillSince = timestamps[sampleIndex];
		} else
			stillSince = -1;
	}

	public int sampleCount() {
		return sampleIndex+1;
	}
	
	public long[] getTimestamps() {
		return timestamps;
	}
	
	public double[] getForwardAccel() {
		return forwardAccel;
	}

	public double[] getSpeeds() {
		return speeds;	
	}
	
	public double[] getDistances() {
		return distances;
	}
	
	public void setView(View view){
		plotView = view;
	}
	
	/**
	 * Returns true whenever a mean is available. The sheet's Pitch value must be a Double in
	 * degrees; a pitch of 30 gives pitchCorrection 1/(1+0.5) = 0.667. Index 0 of each array is
	 * reset because the integrators read the previous slot.
	 */
	public boolean startCalibration(SpecificCalibration sCal, IVehicleSheet sheet, AppStorage settings){
		boolean valid = false;
		reference = sCal.getMean();
		if(reference != null){
			valid = true;
			accelGain = sCal.getYzMagnitude();
			useYAxis = sCal.isTilted();
			
			// initialisation des tableaux une fois pour toute. Valeur des variable mis à jour à chaque onSensorChanged
			speeds[0] = 0.0;
			distances[0] = 0.0;
			timestamps[0] = 0;
			filteredAccel[0] = 0;

			stationary = false;
			stillSince = -1;
			lastRedrawTime = 0;
			pitchCorrection = 1.0 / ( 1.0 + Math.sin(Math.toRadians( (Double) sheet.getParameter("Pitch").getValue())) );
			startThreshold = ParametersManager.getInstance(settings.getPrefs()).getStartThreshold();
			active = true;
			if(sCal.getSampleTotal() > 30){
				lowSpeed = false;
				valid = true;
			}else{
				lowSpeed = true;
				valid = true;
			}
		}
		
		return valid;
	}

	protected long[] timestamps = new long[SAMPLE_MAX];
	protected double[] forwardAccel = new double[SAMPLE_MAX];
	protected double[] filteredAccel = new double[SAMPLE_MAX];
	
	private double[] speeds = new double[SAMPLE_MAX];
	private double[] distances = new double[SAMPLE_MAX];

	private CalibrationMessageHandler messageHandler;
	private AccelSample reference = null;
	private double accelGain;
	private double pitchCorrection;
	private double startThreshold;
	private boolean lowSpeed;
	private boolean active = false;
	private boolean stationary;
	private boolean useYAxis;
	private long stillSince;
	private long lastRedrawTime;
	private double filterWeight = 0.83;
	private View plotView;
	
	private static final int SAMPLE_MAX = 6000;
}
