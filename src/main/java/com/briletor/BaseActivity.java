package com.briletor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Base of the measure screen: reads the display's rotation into the axis mode that the sensors
 * remap their readings with (0 to 3, see AccelSensorBase.remapAxes).
 */
public class BaseActivity extends ActionBarActivity {
	protected int sensorDelay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorDelay = getWindowManager().getDefaultDisplay().getRotation();
	}
}
