package com.briletor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.briletor.data.ValidatedEditTextPreference;

/**
 * Settings screen: units, power correction and its norm, location use, weather, start threshold,
 * smoothing and wheel power display. The values are read through UnitsManager, ParametersManager
 * and AppStorage.
 */
public class Parameters extends PreferenceActivity
{
	/** The typed values; each shows its help text ("key_help") in its dialog. */
	static final String[] VALUE_KEYS = { "ParamTemperature", "ParamPressure", "ParamHumidity",
			"ParamStartThreshold" };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.parameters_title);
		addPreferencesFromResource(R.xml.preferences);
		for (String key : VALUE_KEYS)
		{
			((ValidatedEditTextPreference) findPreference(key)).applyHelpText(key);
		}
	}
}
