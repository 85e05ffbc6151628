package com.briletor.data.result;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.briletor.R;
import com.briletor.data.UnitsManager;

import java.util.List;

/**
 * Timed-run curve: speed (left axis, primary series) and distance (right axis, secondary series)
 * against time in seconds. The times to the target speed and to the three distances are marked.
 */
public class BasicResultChart extends BaseResultChart {
	/** Number of grid divisions on the vertical axes. */
	private static final int DIVISIONS = 5;
	/** Time of each sample in s. No field initializers: setupSeries runs inside the super constructor. */
	private double[] times;
	private double timeMax;
	private double timeStep;

	public BasicResultChart(Context context, AttributeSet attrs) {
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
		primaryData = unitsManager.getUnit("unit_speed");
		secondaryData = unitsManager.getUnit("unit_distance");
		leftLabel = res.getString(R.string.speed) + " (" + unitsManager.getUnitLabel("unit_speed") + ")";
		rightLabel = res.getString(R.string.chart_distance) + " (" + unitsManager.getUnitLabel("unit_distance") + ")";
		bottomLabel = res.getString(R.string.chart_time);
		if (resultSheet instanceof BasicResultSheet) {
			BasicResultSheet sheet = (BasicResultSheet) resultSheet;
			times = sheet.getTimes();
			fillSeries(primarySeries, convert(sheet.getSpeeds(), "unit_speed"));
			fillSeries(secondarySeries, convert(sheet.m_distances, "unit_distance"));
			timeMax = 0;
			for (double t : times)
				timeMax = Math.max(timeMax, t);
			timeStep = niceStep(timeMax / DIVISIONS);
			timeMax = Math.max(timeStep, Math.ceil(timeMax / timeStep) * timeStep);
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
		double step = niceStep(max / DIVISIONS);
		series.min = 0;
		series.max = step * DIVISIONS;
	}

	/** Smallest of 1, 2 or 5 times a power of ten that is at least value. */
	static double niceStep(double value) {
		if (!(value > 0))
			return 1;
		double p = Math.pow(10, Math.floor(Math.log10(value)));
		double f = value / p;
		return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
	}

	private float toX(double t) {
		return (float) (plotLeft + t / timeMax * plotWidth);
	}

	private float toY(ChartSeries s, double v) {
		return (float) (plotBottom - (v - s.min) / (s.max - s.min) * plotHeight);
	}

	@Override
	protected void drawGrid(Canvas canvas) {
		if (times == null)
			return;
		for (double t = timeStep; t < timeMax; t += timeStep)
			canvas.drawLine(toX(t), plotTop, toX(t), plotBottom, gridPaint);
		for (int i = 1; i < DIVISIONS; i++) {
			float y = plotBottom - plotHeight * i / DIVISIONS;
			canvas.drawLine(plotLeft, y, plotRight, y, gridPaint);
		}
	}

	@Override
	protected void drawSeriesLine(Canvas c, Paint p, ChartSeries s, float level) {
		if (times == null || s.values == null)
			return;
		List<ChartPoint> points = (s == primarySeries) ? pointsPrimary : pointsSecondary;
		points.clear();
		int n = Math.min(times.length, s.values.length);
		Path path = new Path();
		for (int i = 0; i < n; i++) {
			ChartPoint point = new ChartPoint(this);
			point.x = toX(times[i]);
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
		for (double t = 0; t <= timeMax; t += timeStep)
			canvas.drawText(defaultFormat.format(t), toX(t), plotBottom + 5 * density + 2 * half, textPaint);
	}

	@Override
	protected void computeLayout() {
		// The sheet footer lists the times of the result.
		footerBitmap = textBitmap(footerLines(), textPaint, 10 * density);
	}

	/** The times to the target speed and to the three distances, one a line. */
	private String[] footerLines() {
		BasicResultSheet sheet = (BasicResultSheet) resultSheet;
		Resources res = getResources();
		boolean mph = UnitsManager.ESpeed.MPH.equals(unitsManager.getUnit("unit_speed").getUnitEnum());
		return new String[] {
				res.getString(mph ? R.string.speed_accel_mph : R.string.speed_accel_kph) + " : " + twoDecimalFormat.format(sheet.getSpeedAccelTime()) + " s",
				UnitsManager.getFirstDistanceLabel(res) + " : " + twoDecimalFormat.format(sheet.getDistance1Time()) + " s",
				UnitsManager.getSecondDistanceLabel(res) + " : " + twoDecimalFormat.format(sheet.getDistance2Time()) + " s - "
						+ unitsManager.formatValueWithUnit("unit_speed", sheet.getDistance2Speed()),
				UnitsManager.getThirdDistanceLabel(res) + " : " + twoDecimalFormat.format(sheet.getDistance3Time()) + " s - "
						+ unitsManager.formatValueWithUnit("unit_speed", sheet.getDistance3Speed()) };
	}

	/** Bitmap of centred text lines with a margin around them. */
	static Bitmap textBitmap(String[] lines, Paint paint, float margin) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.bottom - metrics.top;
		float width = 0;
		for (String line : lines)
			width = Math.max(width, paint.measureText(line));
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width + 2 * margin)),
				Math.max(1, Math.round(lineHeight * lines.length + 2 * margin)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint centred = new Paint(paint);
		centred.setTextAlign(Align.CENTER);
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], bitmap.getWidth() / 2f, margin + lineHeight * i - metrics.top, centred);
		return bitmap;
	}

	@Override
	protected void drawContent(Canvas canvas) {
		if (!(resultSheet instanceof BasicResultSheet) || times == null)
			return;
		BasicResultSheet sheet = (BasicResultSheet) resultSheet;
		Resources res = getResources();
		RectF previous = markTime(canvas, pointsPrimary, sheet.getSpeedAccelTime(),
				unitsManager.formatValueWithUnit("unit_speed", UnitsManager.getAccelTargetSpeed(
						(UnitsManager.ESpeed) unitsManager.getUnit("unit_speed").getUnitEnum())), highlightPaint, null);
		previous = markTime(canvas, pointsSecondary, sheet.getDistance1Time(), UnitsManager.getFirstDistanceLabel(res), linePaint, previous);
		previous = markTime(canvas, pointsSecondary, sheet.getDistance2Time(), UnitsManager.getSecondDistanceLabel(res), linePaint, previous);
		markTime(canvas, pointsSecondary, sheet.getDistance3Time(), UnitsManager.getThirdDistanceLabel(res), linePaint, previous);
	}

	/**
	 * Marks the point of a series at a time with "label : time s"; a time not reached marks
	 * nothing and keeps the previous label.
	 */
	private RectF markTime(Canvas canvas, List<ChartPoint> points, double time, String label, Paint paint, RectF previous) {
		if (!(time > 0) || points.isEmpty())
			return previous;
		int index = nearestTime(time);
		if (index >= points.size())
			return previous;
		ChartPoint point = points.get(index);
		return drawPointLabel(canvas, point.x, point.y, label + " : " + twoDecimalFormat.format(time) + " s", paint, previous);
	}

	private int nearestTime(double time) {
		int nearest = 0;
		for (int i = 0; i < times.length; i++)
			if (Math.abs(times[i] - time) < Math.abs(times[nearest] - time))
				nearest = i;
		return nearest;
	}

	@Override
	protected void drawSelection(Canvas canvas) {
		if (sampleX == null || sampleX.length == 0)
			return;
		selectedIndex = findNearestX(selectedX);
		ChartPoint speed = pointsPrimary.get(selectedIndex);
		canvas.drawLine(speed.x, plotTop, speed.x, plotBottom, gridPaint);
		RectF label = drawPointLabel(canvas, speed.x, speed.y, twoDecimalFormat.format(times[selectedIndex]) + " s : "
				+ defaultFormat.format(Math.round(primarySeries.values[selectedIndex])) + " " + unitsManager.getUnitLabel("unit_speed"),
				highlightPaint, null);
		if (selectedIndex < pointsSecondary.size()) {
			ChartPoint distance = pointsSecondary.get(selectedIndex);
			drawPointLabel(canvas, distance.x, distance.y, defaultFormat.format(Math.round(secondarySeries.values[selectedIndex])) + " "
					+ unitsManager.getUnitLabel("unit_distance"), linePaint, label);
		}
	}
}
