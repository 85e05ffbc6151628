package com.briletor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks a tire size such as "205/55 R16": section width (mm), aspect ratio (%) and rim diameter
 * (inches), one wheel each.
 */
public class TireDimPicker extends LinearLayout {
	private static final Pattern TIRE_DIM = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)\\s*[A-Za-z]*\\s*(\\d+)");
	private static final int[] WIDTH = { 125, 355, 10 };
	private static final int[] RATIO = { 25, 85, 5 };
	private static final int[] RIM = { 12, 22, 1 };

	private final NumberPicker widthPicker;
	private final NumberPicker ratioPicker;
	private final NumberPicker rimPicker;

	public TireDimPicker(Context context) {
		this(context, null);
	}

	public TireDimPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		widthPicker = addPicker(context, WIDTH);
		ratioPicker = addPicker(context, RATIO);
		rimPicker = addPicker(context, RIM);
		setTireDim(null);
	}

	private NumberPicker addPicker(Context context, int[] range) {
		NumberPicker picker = new NumberPicker(context);
		String[] labels = new String[(range[1] - range[0]) / range[2] + 1];
		for (int i = 0; i < labels.length; i++)
			labels[i] = String.valueOf(range[0] + i * range[2]);
		picker.setMinValue(0);
		picker.setMaxValue(labels.length - 1);
		picker.setDisplayedValues(labels);
		picker.setWrapSelectorWheel(false);
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	/**
	 * An unreadable or null size shows 205/55 R16; values off the wheels take the nearest one.
	 */
	public void setTireDim(String tireDim) {
		Matcher m = TIRE_DIM.matcher(tireDim != null ? tireDim : "");
		boolean found = m.find();
		select(widthPicker, WIDTH, found ? Integer.parseInt(m.group(1)) : 205);
		select(ratioPicker, RATIO, found ? Integer.parseInt(m.group(2)) : 55);
		select(rimPicker, RIM, found ? Integer.parseInt(m.group(3)) : 16);
	}

	private static void select(NumberPicker picker, int[] range, int value) {
		int index = Math.round((value - range[0]) / (float) range[2]);
		picker.setValue(Math.max(0, Math.min(picker.getMaxValue(), index)));
	}

	public String getTireDim() {
		return value(widthPicker, WIDTH) + "/" + value(ratioPicker, RATIO) + " R" + value(rimPicker, RIM);
	}

	private static int value(NumberPicker picker, int[] range) {
		return range[0] + picker.getValue() * range[2];
	}
}
