/*
 * Runs a multi-step accelerometer calibration. The caller sets a step with writeStep and then
 * starts listening; each pass collects up to one second or 100 readings, averages the stable tail
 * with computeStableAverage and stores that average as the point for the step. Steps 0 to 6 only
 * report MSG_STEP_DONE, and step 7 also derives the baseline. Step 8 applies the finished
 * calibration to fresh readings and checks their magnitude before reporting general OK or KO. An
 * optional FileWriter receives every sample and result as a tab-separated log, and save and load
 * persist the points and baseline.
 */
package com.briletor.calibration;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class GeneralCalibration extends SensorCalibration {
	/**
	 * All eight points and the baseline are allocated up front, so later passes, save and load
	 * only overwrite fields and never meet a null entry.
	 */
	public GeneralCalibration(CalibrationMessageHandler handler, SensorManager mgr, int axisMode) {
		super(handler, mgr, axisMode);
		calibrated = false;
		calibrationTime = 0;
		step = 0;
		baseline = new AccelSample();
		calibrationPoints = new AccelSample[8];
		for (int i=0; i<8; i++)
			calibrationPoints[i] = new AccelSample();
	}
	
	public void setWriter(FileWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Sets the step used by the next pass and, when logging, writes its header; call it before
	 * start, because onSensorChanged reads step on every event.
	 */
	public void writeStep(int step) {
		this.step = step;
		
		if (writer != null) {
			try {
				writer.write("\nEtape " + step + "\n");
				writer.write("X\tY\tZ\n");
			} catch (IOException e) {
				Log.e("STORAGE", e.getMessage());
			}
		}
	}
		
	public AccelSample[] getCalibrationPoints() { return calibrationPoints; }
	public AccelSample getBaseline() { return baseline; }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Acceptation/rejet évènement
		if (!listening) {
			Log.e("GENERAL_CALIBRATION", "onSensorChanged() - not listening");
			return;
		} else if (step < 0) {
			Log.e("GENERAL_CALIBRATION", "onSensorChanged() - negative step");
			return;
		}
		
		// Remapping happens before storing so that averages are in device orientation, and step 8
		// then calibrates the remapped values.
		remapAxes(event);

		sampleIndex++;
		
		if(step == 8)
			applyCalibration(event);
		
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
				// Listening stops before the averaging, so later events cannot add to the samples
				// being summed.
				stop();
				
				if (sampleIndex >= 0) {
					AccelSample avg = new AccelSample();
		            // The count passed here is at least 2, because the first sample only records
		            // the time, so computeStableAverage never sees an empty window.
		            int firstValidEntry = computeStableAverage(sampleIndex + 1, avg);
		            
		            if (writer != null) {
		            	try {
		    	            for (int i = 0; i <= sampleIndex; i++)
		            			writer.write(	Double.toString(samples[i].x) + "\t"
		            						+	Double.toString(samples[i].y) + "\t"
		            						+	Double.toString(samples[i].z) + "\n");
		            		
		            		writer.write("\nPremier index valide = " + firstValidEntry + "\n");
		            		writer.write("\nMx\tMy\tMz\n");
		            		writer.write(	Double.toString(avg.x) + "\t"
		            					+	Double.toString(avg.y) + "\t"
		            					+	Double.toString(avg.z) + "\n");
		            	} catch (IOException e) {
		            		Log.e("STORAGE", e.getMessage());
		            	}
		            }
		            
		            // Step 8 is a check pass: with only eight slots its average is not stored, so
		            // it cannot change the calibration it is testing.
		            if(step < calibrationPoints.length){
		            	calibrationPoints[step].x = avg.x;
		            	calibrationPoints[step].y = avg.y;
		            	calibrationPoints[step].z = avg.z;
		            }
		
		            switch (step) {
		            	case 7: {	// Calcul de la ligne de base : calibration zéro à atteindre sur les 3 axes
		            		// On each axis the baseline is the midpoint of a pair of opposite
		            		// points; for example, 9.7 and -9.9 on X give -0.1.
		            		baseline.x = (calibrationPoints[0].x + calibrationPoints[1].x)/2.0;
		            		baseline.y = (calibrationPoints[2].y + calibrationPoints[3].y)/2.0;
		            		baseline.z = (calibrationPoints[4].z + calibrationPoints[5].z)/2.0;
		            		if (writer != null) {
		            			try {
		            				writer.write("\nFx\tFy\tFz\n");
		            				writer.write(	Double.toString(baseline.x) + "\t"
		            							+	Double.toString(baseline.y) + "\t"
		            							+	Double.toString(baseline.z) + "\n\n");
		            			} catch (IOException e) {
		            				Log.e("STORAGE", e.getMessage());
		            			}
		            		}
		            		messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_STEP_DONE);
		            		break;
		            	}
		            	
		            	case 8: {	// Vérification que la norme moyenne est dans l'intervalle g +/- 0.2m/s2
								double norm = Math.sqrt(avg.x*avg.x + avg.y*avg.y + avg.z*avg.z);
								if (writer != null) {
									try {
										writer.write("\nNorme = " + Double.toString(norm) + "m/s2\n\n");
									} catch (IOException e) {
										Log.e("STORAGE", e.getMessage());
									}
								}
								
			            		// Only an in-range result records calibrationTime and sets
			            		// calibrated; a failure leaves both as they were.
			            		if ((norm >= 9.606650352478027) && (norm <= 10.0066499710083)) {
			                        calibrationTime = System.currentTimeMillis();
			            			messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_GENERAL_OK);
			            			calibrated = true;
			            		} else {
			            			messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_GENERAL_KO);
			            		}
								
								if (writer != null) {
									try {
		                                if (calibrated)
		                                    writer.write("\nCalibration acceptee et sauvegardee\n");
		                                else
		                                    writer.write("\nCalibration refusee et non sauvegardee\n");
		                                } catch (IOException e) {
		                                    Log.e("STORAGE", e.getMessage());
		                                }
										// The writer is dropped after the final step, so a new run
										// logs nothing unless setWriter is called again.
										writer = null;
                                }
		            			break;
		            	}
		            	
		            	default: {
		            		messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_STEP_DONE);
		            		break;
		            	}
		            }
				} else
					messageHandler.sendEmptyMessage(CalibrationMessageHandler.MSG_GENERAL_KO);
			}
		}
	}
	
	/**
	 * Writes a fixed binary layout: one long, then x, y and z doubles for each of the eight
	 * points, then the baseline, 224 bytes in all; load must read in the same order. Closing the
	 * DataOutputStream also closes the given stream.
	 */
	public void save(FileOutputStream stream) throws IOException {
	    DataOutputStream out = new DataOutputStream(stream);
	    out.writeLong(calibrationTime);
	    for(int i = 0; i< calibrationPoints.length;i++){
	    	out.writeDouble(calibrationPoints[i].x);
	    	out.writeDouble(calibrationPoints[i].y);
	    	out.writeDouble(calibrationPoints[i].z);
	    }
	    out.writeDouble(baseline.x);
	    out.writeDouble(baseline.y);
	    out.writeDouble(baseline.z);
	    out.close();
	}
	
	/**
	 * An early end of file sets calibrated to false, while values read before it stay in the
	 * points and baseline; a full read marks the calibration as done.
	 */
	public void load(FileInputStream stream) throws IOException {
	    DataInputStream in = new DataInputStream(stream);
	    try{
		    calibrationTime = in.readLong();
		    for(int i = 0; i < calibrationPoints.length; i++){
		    	calibrationPoints[i].x = in.readDouble();
		    	calibrationPoints[i].y = in.readDouble();
		    	calibrationPoints[i].z = in.readDouble();
		    }
		    baseline.x = in.readDouble();
		    baseline.y = in.readDouble();
		    baseline.z = in.readDouble();
		    calibrated = true;
	    }catch(EOFException e){
	    	calibrated = false;
	    }
	    in.close();
	}
	
	public boolean isCalibrated(){
		return calibrated;
	}
	
	public long getCalibrationTime(){
		return calibrationTime;
	}
	
	private int step;
	private FileWriter writer;
	private boolean calibrated;
	
    private long calibrationTime;
}
