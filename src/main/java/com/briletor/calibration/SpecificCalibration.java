/*
 * Checks one sample window for use as a speed-tracking reference. It gathers up to one second or
 * 100 remapped, optionally calibrated readings into the shared sample buffer, averages the stable
 * tail, and judges the mean. It reports MSG_SPECIFIC_OK only when the X mean is near zero and the
 * spread is small. It keeps the mean, its Y-Z magnitude and a tilt flag for LiveSpeedTracker to
 * read through the getters.
 */
package com.briletor.calibration;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

public class SpecificCalibration extends SensorCalibration {	
	public SpecificCalibration(CalibrationMessageHandler handler, SensorManager mgr, int inv) {
		super(handler, mgr, inv);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Acceptation/rejet évènement
		if (!listening)
			return;

		remapAxes(event);
		
		if(null != baseline && null != calibrationPoints)
			applyCalibration(event);
		
		// Any event beyond the 100 slots is ignored.
		sampleIndex++;
		
		if(sampleIndex >= GEN_MAX)
			return;
		
		samples[sampleIndex].x = event.values[0];
		samples[sampleIndex].y = event.values[1];
		samples[sampleIndex].z = event.values[2];
		
		if (lastTimestamp == -1) {
			lastTimestamp = event.timestamp;
		} else {
			// Soit on a atteint la limite de stockage d'échantillons
			// soit on a dépassé 1 seconde de stockage
			if (	(sampleIndex == (GEN_MAX-1))
				||	((event.timestamp - lastTimestamp) >= 1000000000)) {
				stop();
				
				if (sampleIndex >= 0) {
					gravityOK = false;
					accelOK = false;
                    stable = false;
					
					// The count is at least 2 here, because the first sample only records the
					// time.
					int firstValidEntry = computeStableAverage(sampleIndex + 1, meanSample);

	    			// Calcul de la norme des accélérations moyennes, à comparer à g +/- 0.3m/s2
	    			double norm = Math.sqrt(meanSample.x*meanSample.x + meanSample.y*meanSample.y + meanSample.z*meanSample.z);
	    			// The bounds are GRAVITY_EARTH minus and plus 0.3; the result is only exposed
	    			// through isGravityOk and does not decide the OK or KO message.
	    			if ((norm >= 9.5066499710083)
		            	&& (norm <= 10.106650352478027))
		            		gravityOK = true;

                    // Valeur moyenne en X comprise entre -0.85 et 0.85m/s2
                    if ((meanSample.x >= -0.85) && (meanSample.x <= 0.85))
                            accelOK = true;
    				
                    // Calcul de l ecart moyen / valeur d'accélération finale sur chaque axe et vérification que la
                    // moyenne de tous ces écarts est en dessous de 0.4, pour valider la stabilité de la mesure
                    stable = isStableSpread(sampleIndex + 1, meanSample, firstValidEntry);
                    // Holds sampleIndex, one less than the number of samples taken;
                    // LiveSpeedTracker compares it with 30.
                    sampleTotal = (double)(sampleIndex)/1;
                    yzMagnitude = Math.sqrt((meanSample.y*meanSample.y)+(meanSample.z*meanSample.z));
                    tilted = false;
                    // Tilted means the gravity vector in the Y-Z plane is more than 45 degrees
                    // from Y; for example, y 5 and z 8.5 give magnitude 9.86 and ratio 0.51, below
                    // 0.707.
                    if((meanSample.y/yzMagnitude) < (Math.sqrt(2)/2))
                    	tilted = true;
                    
                    if(!accelOK || !stable){
                    	messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_SPECIFIC_KO);
                    }else
                    	messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_SPECIFIC_OK);
				} else
					messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_SPECIFIC_KO);
			}
		}
	}
	
    /**
     * Takes the mean absolute deviation from the mean on each axis, from firstGoodValue onward,
     * then averages it over the three axes; spreads of 0.3, 0.5 and 0.2 average 0.33 and pass.
     */
    private static boolean isStableSpread(int sampleCount, AccelSample mean, int firstGoodValue) {
    	if ((sampleCount - firstGoodValue) <= 0) {
    		String msg = "Incohérence entre nombre total de valeurs (" + sampleCount + ") et premier index valide (" + firstGoodValue + ")";
    		Log.e("SPECIFIC_CALIBRATION", msg);
    		throw new RuntimeException(msg);
    	}
    	
        AccelSample averageSpread = new AccelSample();
        averageSpread.x = averageSpread.y = averageSpread.z = 0.0;
        
        for (int i = firstGoodValue; i < sampleCount; i++) {
            averageSpread.x += Math.abs(samples[i].x - mean.x);
            averageSpread.y += Math.abs(samples[i].y - mean.y);
            averageSpread.z += Math.abs(samples[i].z - mean.z);
        }
        
        averageSpread.x /= (sampleCount - firstGoodValue);
        averageSpread.y /= (sampleCount - firstGoodValue);
        averageSpread.z /= (sampleCount - firstGoodValue);

        return ((averageSpread.x + averageSpread.y + averageSpread.z)/3.0 <= 0.4);
    }
    
    public AccelSample getMean() { return meanSample; }
    public double getYzMagnitude(){ return yzMagnitude; }
    
    public boolean isTilted(){
    	return tilted;
    }
    public boolean isGravityOk(){
    	return gravityOK;
    }
    public boolean isXAligned(){
    	return accelOK;
    }
    public boolean isStable(){
    	return stable;
    }
    public double getSampleTotal(){
    	return sampleTotal;
    }
    
    /**
     * Overwritten in place by each finished window, so the object returned by getMean changes with
     * later runs.
     */
    private AccelSample meanSample = new AccelSample();
    private double yzMagnitude;
    private boolean tilted = false;
	private boolean gravityOK;
	private boolean accelOK;
    private boolean stable;
    private double sampleTotal = 1;
}
