package com.briletor.calibration;

import android.hardware.SensorManager;
import android.util.Log;

/**
 * Base for the one-second averaging calibrations. Passing false for the handler flag means
 * callbacks arrive on the main thread.
 */
public abstract class SensorCalibration extends AccelSensorBase {
	public SensorCalibration(CalibrationMessageHandler handler, SensorManager mgr, int inv) {
		super(mgr, false, inv);
		messageHandler = handler;
		// The sample buffer is static, so it is allocated once and shared by every calibration
		// instance; runs must not overlap.
		if (samples == null) {
			samples = new AccelSample[GEN_MAX];
			for (int i = 0; i < GEN_MAX; i++)
				samples[i] = new AccelSample();
		}
	}
	
	// Rend le premier index dont l'échantillon est à +/- 0.4m/s2 de la moyenne des valeurs suivantes,
	// et place dans avg la moyenne calculée à partir de cet index
    public static int computeStableAverage(int sampleCount, AccelSample avg) {
    	if (sampleCount <= 0) {
    		String msg = "Calcul de moyenne impossible avec " + sampleCount + " valeurs";
    		Log.e("CALIBRATION", msg);
    		throw new RuntimeException(msg);
    	}
    	
    	int firstIdx = 0;
        // The last index always passes, because a one-sample mean equals that sample. The negated
        // comparisons also let NaN differences pass. Example: x = 5, 0, 0, 0 gives mean 1.25 at
        // index 0 (rejected) and 0 at index 1 (kept).
        for (; firstIdx < sampleCount; firstIdx++) {
            // Calcul de la moyenne entre les index firstIdx et sampleCount-1
            avg.x = avg.y = avg.z = 0.0;
            for (int k = firstIdx; k < sampleCount; k++) {
                avg.x += samples[k].x;
                avg.y += samples[k].y;
                avg.z += samples[k].z;
            }
            avg.x /= (sampleCount - firstIdx);
            avg.y /= (sampleCount - firstIdx);
            avg.z /= (sampleCount - firstIdx);

            // Si la moyenne est comprise dans un intervalle à +/- 0.4m/s2 par rapport à la valeur à firstIdx
            if (!(Math.abs(samples[firstIdx].x - avg.x) > 0.4)
                    && !(Math.abs(samples[firstIdx].y - avg.y) > 0.4)
                    && !(Math.abs(samples[firstIdx].z - avg.z) > 0.4))
                break;
        }
        
        // Recalcul statistiques avec le meilleure index suivant pour donner la meilleure approximation des valeurs
    	if ((sampleCount - firstIdx) <= 0) {
    		String msg = "Incohérence entre nombre total de valeurs (" + sampleCount + ") et premier index valide (" + firstIdx + ")";
    		Log.e("CALIBRATION", msg);
    		throw new RuntimeException(msg);
    	}
        avg.x = avg.y = avg.z = 0.0;
        for (int k = firstIdx; k < sampleCount; k++) {
            avg.x += samples[k].x;
            avg.y += samples[k].y;
            avg.z += samples[k].z;
        }
        avg.x /= (sampleCount - firstIdx);
        avg.y /= (sampleCount - firstIdx);
        avg.z /= (sampleCount - firstIdx);
        
        return firstIdx;
    }
	
	static final int GEN_MAX = 100;
	static protected AccelSample[] samples = null;
	protected CalibrationMessageHandler messageHandler;
}
