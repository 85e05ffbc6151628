/*
 * UI-facing events of the calibration and trip flow, each one dispatched by
 * CalibrationMessageHandler.
 */
package com.briletor.calibration;

public interface CalibrationCallback {
	void onStartListening();
	void onStopListening();
	void onStepDone();
	void onSpecificResult(boolean ok);
	void onGeneralResult(boolean ok);
	void onTripStarted();
	void onTripStopped(boolean ok);
}
