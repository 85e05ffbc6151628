package com.briletor.data.result;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briletor.R;

import java.util.List;

/**
 * Power curve: power (left axis, primary series) and torque (right axis, secondary series) against
 * engine speed in rpm. The maximum power and the maximum torque are marked.
 */
public class PowerResultChart extends BaseResultChart {
	/** Number of grid divisions on the vertical axes. */
	private static final int DIVISIONS = 5;
	/** Engine speed of each sample in rpm. No field initializers: setupSeries runs inside the super constructor. */
	private double[] revs;
	private double revMin;
	private double revMax;
	private double revStep;

	public PowerResultChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setResultSheet(IResultSheet sheet) {
		super.setResultSheet(sheet);
		setupSeries();
	}

	@Override
	void setupSeries() {
		Resources res = getResources();
		primaryData = unitsManager.getUnit("unit_power");
		secondaryData = unitsManager.getUnit("unit_torque");
		leftLabel = res.getString(R.string.power) + " (" + unitsManager.getUnitLabel("unit_power") + ")";
		rightLabel = res.getString(R.string.torque) + " (" + unitsManager.getUnitLabel("unit_torque") + ")";
		bottomLabel = res.getString(R.string.chart_rev);
		if (resultSheet instanceof APowerResultSheet) {
			APowerResultSheet sheet = (APowerResultSheet) resultSheet;
			revs = sheet.getRevs();
			fillSeries(primarySeries, convert(sheet.getPowers(), "unit_power"));
			fillSeries(secondarySeries, convert(sheet.getTorques(), "unit_torque"));
			revMin = Double.MAX_VALUE;
			revMax = 0;
			for (double r : revs) {
				revMin = Math.min(revMin, r);
				revMax = Math.max(revMax, r);
			}
			if (revMin > revMax)
				revMin = 0;
			revStep = BasicResultChart.niceStep((revMax - revMin) / DIVISIONS);
			revMin = Math.floor(revMin / revStep) * revStep;
			revMax = Math.max(revMin + revStep, Math.ceil(revMax / revStep) * revStep);
		}
	}

	/** Values converted from metric to the unit in force. */
	private double[] convert(double[] values, String unitKey) {
		double[] converted = new double[values.length];
		for (int i = 0; i < values.length; i++)
			converted[i] = unitsManager.getUnit(unitKey).fromMetric(values[i]);
		return converted;
	}

	/** Sets the values of a series and a scale from 0 to a round value above its maximum. */
	private static void fillSeries(ChartSeries series, double[] values) {
		series.values = values;
		double max = 0;
		for (double v : values)
			max = Math.max(max, v);
		series.min = 0;
		series.max = BasicResultChart.niceStep(max / DIVISIONS) * DIVISIONS;
	}

	private float toX(double rev) {
		return (float) (plotLeft + (rev - revMin) / (revMax - revMin) * plotWidth);
	}

	private float toY(ChartSeries s, double v) {
		return (float) (plotBottom - (v - s.min) / (s.max - s.min) * plotHeight);
	}

	@Override
	protected void drawGrid(Canvas canvas) {
		if (revs == null)
			return;
		for (double r = revMin + revStep; r < revMax; r += revStep)
			canvas.drawLine(toX(r), plotTop, toX(r), plotBottom, gridPaint);
		for (int i = 1; i < DIVISIONS; i++) {
			float y = plotBottom - plotHeight * i / DIVISIONS;
			canvas.drawLine(plotLeft, y, plotRight, y, gridPaint);
		}
	}

	@Override
	protected void drawSeriesLine(Canvas c, Paint p, ChartSeries s, float level) {
		if (revs == null || s.values == null)
			return;
		List<ChartPoint> points = (s == primarySeries) ? pointsPrimary : pointsSecondary;
		points.clear();
		int n = Math.min(revs.length, s.values.length);
		Path path = new Path();
		for (int i = 0; i < n; i++) {
			ChartPoint point = new ChartPoint(this);
			point.x = toX(revs[i]);
			point.y = toY(s, s.values[i]);
			points.add(point);
			if (i == 0)
				path.moveTo(point.x, point.y);
			else
				path.lineTo(point.x, point.y);
		}
		// The level fades the line: 1 is fully opaque.
		Paint paint = new Paint(p);
		paint.setStyle(Style.STROKE);
		paint.setAlpha(Math.round(255 * level));
		c.drawPath(path, paint);
		if (s == primarySeries) {
			sampleX = new float[n];
			for (int i = 0; i < n; i++)
				sampleX[i] = points.get(i).x;
		}
	}

	@Override
	protected void drawOverlay(Canvas canvas) {
		Paint left = new Paint(textPaint);
		left.setTextAlign(Align.RIGHT);
		Paint right = new Paint(textPaint);
		right.setTextAlign(Align.LEFT);
		Rect bounds = new Rect();
		textPaint.getTextBounds("0", 0, 1, bounds);
		float half = (bounds.bottom - bounds.top) / 2f;
		for (int i = 0; i <= DIVISIONS; i++) {
			float y = plotBottom - plotHeight * i / DIVISIONS + half;
			canvas.drawText(defaultFormat.format(primarySeries.min + (primarySeries.max - primarySeries.min) * i / DIVISIONS),
					plotLeft - 5 * density, y, left);
			canvas.drawText(defaultFormat.format(secondarySeries.min + (secondarySeries.max - secondarySeries.min) * i / DIVISIONS),
					plotRight + 5 * density, y, right);
		}
		for (double r = revMin; r <= revMax; r += revStep)
			canvas.drawText(defaultFormat.format(r), toX(r), plotBottom + 5 * density + 2 * half, textPaint);
	}

	@Override
	protected void computeLayout() {
		// The sheet footer gives the maximum power and torque with their engine speeds.
		APowerResultSheet sheet = (APowerResultSheet) resultSheet;
		footerBitmap = BasicResultChart.textBitmap(new String[] {
				getResources().getString(R.string.power) + " : " + unitsManager.formatValueWithUnit("unit_power", sheet.getPower())
						+ " @ " + sheet.getPowerRev() + " rpm",
				getResources().getString(R.string.torque) + " : " + unitsManager.formatValueWithUnit("unit_torque", sheet.getTorque())
						+ " @ " + sheet.getTorqueRev() + " rpm" }, textPaint, 10 * density);
	}

	@Override
	protected void drawContent(Canvas canvas) {
		if (!(resultSheet instanceof APowerResultSheet) || revs == null)
			return;
		APowerResultSheet sheet = (APowerResultSheet) resultSheet;
		RectF previous = markRev(canvas, pointsPrimary, sheet.getPowerRev(),
				unitsManager.formatValueWithUnit("unit_power", sheet.getPower()), highlightPaint, null);
		markRev(canvas, pointsSecondary, sheet.getTorqueRev(),
				unitsManager.formatValueWithUnit("unit_torque", sheet.getTorque()), linePaint, previous);
	}

	/** Marks the point of a series nearest an engine speed with "label @ rev rpm". */
	private RectF markRev(Canvas canvas, List<ChartPoint> points, int rev, String label, Paint paint, RectF previous) {
		int nearest = 0;
		for (int i = 0; i < revs.length; i++)
			if (Math.abs(revs[i] - rev) < Math.abs(revs[nearest] - rev))
				nearest = i;
		if (nearest >= points.size())
			return previous;
		ChartPoint point = points.get(nearest);
		return drawPointLabel(canvas, point.x, point.y, label + " @ " + rev + " rpm", paint, previous);
	}

	@Override
	protected void drawSelection(Canvas canvas) {
		if (sampleX == null || sampleX.length == 0)
			return;
		selectedIndex = findNearestX(selectedX);
		ChartPoint power = pointsPrimary.get(selectedIndex);
		canvas.drawLine(power.x, plotTop, power.x, plotBottom, gridPaint);
		RectF label = drawPointLabel(canvas, power.x, power.y, Math.round(revs[selectedIndex]) + " rpm : "
				+ defaultFormat.format(Math.round(primarySeries.values[selectedIndex])) + " " + unitsManager.getUnitLabel("unit_power"),
				highlightPaint, null);
		if (selectedIndex < pointsSecondary.size()) {
			ChartPoint torque = pointsSecondary.get(selectedIndex);
			drawPointLabel(canvas, torque.x, torque.y, defaultFormat.format(Math.round(secondarySeries.values[selectedIndex])) + " "
					+ unitsManager.getUnitLabel("unit_torque"), linePaint, label);
		}
	}
}
