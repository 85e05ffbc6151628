package com.briletor.data.result;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briletor.R;

/**
 * Power curve: power (left axis, primary series) and torque (right axis, secondary series) against
 * engine speed in rpm. The maximum power and the maximum torque are marked.
 */
public class PowerResultChart extends BasicResultChart {
	public PowerResultChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void setupSeries() {
		setUnits(R.string.power, "unit_power", R.string.torque, "unit_torque", R.string.chart_rev);
		if (resultSheet instanceof APowerResultSheet) {
			APowerResultSheet sheet = (APowerResultSheet) resultSheet;
			setData(sheet.getRevs(), false, sheet.getPowers(), sheet.getTorques());
		}
	}

	@Override
	String xText(double rev) {
		return Math.round(rev) + " rpm";
	}

	/** The maximum power and torque with their engine speeds. */
	@Override
	String[] footerLines() {
		return new String[] { getResources().getString(R.string.power) + " : " + resultSheet.formatValues(unitsManager),
				getResources().getString(R.string.torque) + " : " + resultSheet.formatSummary(unitsManager) };
	}

	@Override
	protected void drawContent(Canvas canvas) {
		if (!(resultSheet instanceof APowerResultSheet) || xs == null)
			return;
		APowerResultSheet sheet = (APowerResultSheet) resultSheet;
		// formatValues and formatSummary give the maximum power and torque "@ rev rpm".
		mark(canvas, pointsSecondary, sheet.getTorqueRev(), sheet.formatSummary(unitsManager), linePaint,
				mark(canvas, pointsPrimary, sheet.getPowerRev(), sheet.formatValues(unitsManager), highlightPaint, null));
	}
}
