/*
 * Shared base for accelerometer listeners. It picks the first accelerometer the SensorManager
 * reports, registers for it at the fastest rate, and offers two in-place transforms for incoming
 * events. Subclasses call remapAxes first and, once calibration data is present, applyCalibration,
 * so raw axes are rotated to the device orientation before being scaled to m/s2. start resets the
 * sample counters that subclasses advance on each event. stop unregisters the listener and ends
 * the listener thread.
 */
package com.briletor.calibration;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;

public abstract class AccelSensorBase implements SensorEventListener {
	
	/**
	 * When the manager is null or reports no accelerometer, accelerometer stays null and start and
	 * stop register nothing. Events arrive on a dedicated thread unless the other constructor
	 * turns that off.
	 */
	public AccelSensorBase(SensorManager mgr, int inv) {
		sensorManager = mgr;
		hasData = false;
		useHandler = true;
		axisMode = inv;
		
		if (sensorManager != null) {
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (!sensors.isEmpty())
				accelerometer = sensors.get(0);
		}
	}
	
	public AccelSensorBase(SensorManager mgr, boolean useHandler, int inv) {
		this(mgr, inv);
		this.useHandler = useHandler;
	}

	public void start() {
		// Both counters go back to -1 so the next event counts as the first sample; subclasses
		// increment sampleIndex before writing, so that sample lands at index 0.
		sampleIndex = -1;
		lastTimestamp = -1;
		
		if ((sensorManager != null) && (accelerometer != null)) {
			if (useHandler) {
				// A fresh thread is made on each start and stop quits it and clears the field, so
				// start and stop must alternate.
				sensorThread = new HandlerThread("AccelSensorThread");
				sensorThread.start();
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST, new Handler(sensorThread.getLooper()));
			} else
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			
			listening = true;
		}
	}

	public void stop() {
		if ((sensorManager != null) && (accelerometer != null)) {
			sensorManager.unregisterListener(this, accelerometer);
			if (sensorThread != null) {
				sensorThread.quit();
				sensorThread = null;
			}
			listening = false;
		}
	}
	
	/**
	 * Returns true only when both are non-null, which applyCalibration needs because it
	 * dereferences both without checks.
	 */
	public boolean setCalibration(AccelSample[] cal, AccelSample baseline){
		calibrationPoints = cal;
		this.baseline = baseline;
		return ((calibrationPoints != null) && (this.baseline != null));
	}
	
	/**
	 * Each axis is mapped linearly so that the baseline reads 0 and a chosen calibration point
	 * reads +g or -g, with one point used above the baseline and another below it. Example:
	 * baseline.x 0.1, point x 9.9 and reading 5.0 give 4.9 / 9.8 * 9.80665, about 4.90 m/s2.
	 */
	protected void applyCalibration(SensorEvent event){
		//X
		if(event.values[0] >= baseline.x){
			event.values[0] = (float)(((event.values[0] - baseline.x)/(calibrationPoints[4].x - baseline.x))
					* SensorManager.GRAVITY_EARTH);
		}else{
			event.values[0] = (float)((( baseline.x- event.values[0])/(baseline.x - calibrationPoints[5].x))
					* -SensorManager.GRAVITY_EARTH);
		}
		
		//Y
		if(event.values[1] >= baseline.y){
			event.values[1] = (float)(((event.values[1] - baseline.y)/(calibrationPoints[6].y - baseline.y))
					* SensorManager.GRAVITY_EARTH);
		}else{
			event.values[1] = (float)((( baseline.y- event.values[1])/(baseline.y - calibrationPoints[7].y))
					* -SensorManager.GRAVITY_EARTH);
		}
		
		//Z
		if(event.values[2] >= baseline.z){
			event.values[2] = (float)(((event.values[2] - baseline.z)/(calibrationPoints[0].z - baseline.z))
					* SensorManager.GRAVITY_EARTH);
		}else{
			event.values[2] = (float)((( baseline.z- event.values[2])/(baseline.z - calibrationPoints[2].z))
					* -SensorManager.GRAVITY_EARTH);
		}
	}
	
	/**
	 * Rotates X and Y in place for the device orientation; Z is never touched, and any mode other
	 * than 1 to 3 leaves the event unchanged.
	 */
	protected void remapAxes(SensorEvent event) {
    	switch (axisMode) {
    		case 0 :	// OK, pas d'inversion nécessaire
    			break;
    			
    		case 1 : {	// coordonnées principales (X -> Y) et (Y -> -X)
    			swapTemp = event.values[0];
    			event.values[0] = event.values[1];
    			event.values[1] = -swapTemp;
    			break;
    		}
    		
    		case 2 : {	// coordonnées principales (X -> -X) et (Y -> -Y)
    			event.values[0] = -event.values[0];
    			event.values[1] = -event.values[1];
    			break;
    		}
    		
    		case 3 : {	// coordonnées principales (X -> -Y) et (Y -> X)
    			swapTemp = event.values[0];
    			event.values[0] = -event.values[1];
    			event.values[1] = swapTemp;
    			break;
    		}
    	}
    }

	// Accéléromètre et ses vecteurs de calibration générale et totale
	protected AccelSample baseline;
	protected AccelSample[] calibrationPoints;
	protected SensorManager sensorManager;
	protected Sensor accelerometer;
	private HandlerThread sensorThread;
	protected boolean useHandler;
	
	// Etat de l'objet
	protected boolean listening;
	protected boolean hasData;
	
	// Orientation de l'appareil, utilisée par remapAxes
	protected int axisMode;
	
    // Données échantillonnées
	protected long lastTimestamp = -1;
	protected int sampleIndex = -1;
	
	private static float swapTemp;
}
