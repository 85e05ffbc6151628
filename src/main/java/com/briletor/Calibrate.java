/*
 * Runs the general calibration screen. A GeneralCalibration reads the sensors and reports back
 * through a CalibrationMessageHandler to this activity's CalibrationCallback methods. onCreate
 * opens a dated log file for the calibrator, then either starts the first countdown or shows an
 * advice dialog whose dismissal starts it. Each onStepDone moves currentStep on by one and
 * restarts the countdown at 10 with a CalibrationCountdown posted on the handler. onGeneralResult
 * ends the run, closes the log and, on success, saves the calibration and sets RESULT_OK.
 * onDestroy stops the calibrator and empties the handler's queue.
 */
package com.briletor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.briletor.calibration.CalibrationCallback;
import com.briletor.calibration.CalibrationMessageHandler;
import com.briletor.calibration.GeneralCalibration;
import com.briletor.data.AppStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * General calibration: eight still orientations (steps 0 to 7), each after a ten-second countdown,
 * then the verification step 8. A passed calibration is saved to the private file "calibration".
 */
public class Calibrate extends ActionBarActivity implements CalibrationCallback, DialogInterface.OnDismissListener {
	GeneralCalibration calibrator;
	CalibrationMessageHandler handler;
	int countdown;
	/**
	 * -1 means no step is running; it is set back to -1 on the result and in onDestroy.
	 */
	int currentStep = -1;
	TextView countdownView;
	TextView instructionView;
	ImageView stepImage;
	String[] instructions;
	/**
	 * Null when the log file could not be opened, and closeLog then does nothing.
	 */
	private FileWriter logWriter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate);
		countdownView = (TextView) findViewById(R.id.calibration_countdown);
		instructionView = (TextView) findViewById(R.id.calibration_instruction);
		stepImage = (ImageView) findViewById(R.id.calibration_step_image);
		instructions = getResources().getStringArray(R.array.calibration_instructions);

		handler = new CalibrationMessageHandler(this);
		// The axis mode follows the screen rotation (0 to 3, the cases of remapAxes).
		calibrator = new GeneralCalibration(handler, (SensorManager) getSystemService(Context.SENSOR_SERVICE),
				getWindowManager().getDefaultDisplay().getRotation());

		AppStorage storage = AppStorage.getInstance(this);
		try {
			// The file name joins the logs directory, the storage date format and ".txt". A
			// failure is only logged, and the calibration then runs without a log.
			logWriter = new FileWriter(new File(storage.getLogsDir(), "calibration " + storage.getDateFormat().format(new Date()) + ".txt"));
			calibrator.setWriter(logWriter);
		} catch (IOException e) {
			Log.e("STORAGE", "Calibration log not written : " + e.getMessage());
		}

		if (storage.getPrefs().getBoolean("dont_show_calibration_advice", false)) {
			startCountdown(0);
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tip)
				.setMessage(R.string.calibration_advice)
				.setPositiveButton(R.string.dont_show_again, new CalibrationSkipListener(this))
				.setNeutralButton(R.string.view_tutorial, new CalibrationTutorialListener(this))
				.setNegativeButton(R.string.calibration_close, new CalibrationCloseListener(this))
				.create();
			// The countdown starts once the advice is gone, unless Close ended the screen.
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// isFinishing is true once finish has been called, so a dismissal that happens while the
		// screen is closing starts no countdown.
		if (!isFinishing())
			startCountdown(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentStep = -1;
		calibrator.stop();
		// A null token removes every pending callback and message, so a posted countdown cannot
		// fire on a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		closeLog();
	}

	private void startCountdown(int step) {
		currentStep = step;
		countdown = 10;
		handler.post(new CalibrationCountdown(this));
	}

	private void closeLog() {
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
				Log.e("STORAGE", e.getMessage());
			}
			// Cleared so that a second call, first from onGeneralResult and then from onDestroy,
			// does not close the writer twice.
			logWriter = null;
		}
	}

	public void onStepDone() {
		// Steps grow by one per callback: after step 0 the countdown for step 1 starts, and so on.
		startCountdown(currentStep + 1);
	}

	public void onGeneralResult(boolean ok) {
		currentStep = -1;
		closeLog();
		int message = R.string.calibration_ko;
		if (ok) {
			try {
				// Saved only when ok. If writing fails, RESULT_OK is not set and the failure
				// message is kept.
				calibrator.save(openFileOutput("calibration", MODE_PRIVATE));
				setResult(RESULT_OK);
				message = R.string.calibration_ok;
			} catch (IOException e) {
				Log.e("STORAGE", "Calibration not saved : " + e.getMessage());
			}
		}
		// The outcome is shown both in the countdown view and in a dialog that cannot be
		// cancelled, whose OK goes through the close listener.
		countdownView.setText(message);
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new CalibrationCloseListener(this))
			.setCancelable(false)
			.show();
	}

	/**
	 * Callbacks of the shared interface that this screen does not use.
	 */
	public void onStartListening() {}
	public void onStopListening() {}
	public void onSpecificResult(boolean ok) {}
	public void onTripStarted() {}
	public void onTripStopped(boolean ok) {}
}
