/*
 * One tick of the countdown before a calibration step. Each run shows the remaining seconds and
 * posts a fresh tick one second later on the activity's handler. When the count reaches zero, it
 * starts the calibrator for the current step instead of posting again. All state lives in
 * Calibrate's fields, which each tick reads and decrements.
 */
package com.briletor;

public class CalibrationCountdown implements Runnable {
    final Calibrate calibration;

    public CalibrationCountdown(Calibrate calibrate)
    {
        calibration = calibrate;
    }

    public void run() {
        // A negative step ends the chain: no text change, no repost and no decrement.
        if (calibration.currentStep >= 0) {
            if (calibration.countdown == 0) {
                calibration.countdownView.setText(R.string.calibration_in_process);
                calibration.calibrator.writeStep(calibration.currentStep);
                calibration.calibrator.start();
            }
            else {
                // Only the tick that reads 10 sets the step image and instructions, so they change
                // once per step.
                if (calibration.countdown == 10) {
                    calibration.countdownView.setText(Integer.toString(calibration.countdown));
                    calibration.stepImage.setImageLevel(calibration.currentStep);
                    calibration.instructionView.setText(calibration.instructions[calibration.currentStep]);
                    calibration.handler.postDelayed(
                        new CalibrationCountdown(calibration), 1000);
                }
                else {
                    calibration.countdownView.setText(Integer.toString(calibration.countdown));
                    calibration.handler.postDelayed(
                        new CalibrationCountdown(calibration), 1000);
                }
            }
            // Decremented after the repost, so a tick showing 10 is followed by one showing 9;
            // after the zero tick the count becomes -1.
            calibration.countdown--;
        }
    }
}
