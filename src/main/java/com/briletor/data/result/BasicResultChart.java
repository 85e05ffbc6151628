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
 * Subclasses plot other series against other x values.
 */
public class BasicResultChart extends BaseResultChart {
	/** Number of grid divisions on the vertical axes. */
	private static final int DIVISIONS = 5;
	/** X value of each sample and the x scale. No field initializers: setupSeries runs inside the super constructor. */
	double[] xs;
	private double xMin;
	private double xMax;
	private double xStep;
	/** Unit keys of the primary and secondary series. */
	private String primaryKey;
	private String secondaryKey;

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
		setUnits(R.string.speed, "unit_speed", R.string.chart_distance, "unit_distance", R.string.chart_time);
		if (resultSheet instanceof BasicResultSheet) {
			BasicResultSheet sheet = (BasicResultSheet) resultSheet;
			setData(sheet.getTimes(), true, sheet.getSpeeds(), sheet.m_distances);
		}
	}

	/** Sets the units of the series from their keys and the axis labels. */
	void setUnits(int left, String primaryKey, int right, String secondaryKey, int bottom) {
		Resources res = getResources();
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
		primaryData = unitsManager.getUnit(primaryKey);
		secondaryData = unitsManager.getUnit(secondaryKey);
		leftLabel = res.getString(left) + " (" + unitsManager.getUnitLabel(primaryKey) + ")";
		rightLabel = res.getString(right) + " (" + unitsManager.getUnitLabel(secondaryKey) + ")";
		bottomLabel = res.getString(bottom);
	}

	/**
	 * Sets the x values, scaled from 0 (fromZero) or their minimum rounded down to a round value
	 * above their maximum, and the metric series values converted to their units.
	 */
	void setData(double[] x, boolean fromZero, double[] primary, double[] secondary) {
		xs = x;
		fillSeries(primarySeries, convert(primary, primaryKey));
		fillSeries(secondarySeries, convert(secondary, secondaryKey));
		xMin = Double.MAX_VALUE;
		xMax = 0;
		for (double v : x) {
			xMin = Math.min(xMin, v);
			xMax = Math.max(xMax, v);
		}
		if (fromZero || xMin > xMax)
			xMin = 0;
		xStep = niceStep((xMax - xMin) / DIVISIONS);
		xMin = Math.floor(xMin / xStep) * xStep;
		xMax = Math.max(xMin + xStep, Math.ceil(xMax / xStep) * xStep);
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
		series.max = niceStep(max / DIVISIONS) * DIVISIONS;
	}

	/** Smallest of 1, 2 or 5 times a power of ten that is at least value. */
	private static double niceStep(double value) {
		if (!(value > 0))
			return 1;
		double p = Math.pow(10, Math.floor(Math.log10(value)));
		double f = value / p;
		return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
	}

	/** An x value with its unit. */
	String xText(double x) {
		return twoDecimalFormat.format(x) + " s";
	}

	private float toX(double x) {
		return (float) (plotLeft + (x - xMin) / (xMax - xMin) * plotWidth);
	}

	private float toY(ChartSeries s, double v) {
		return (float) (plotBottom - (v - s.min) / (s.max - s.min) * plotHeight);
	}

	@Override
	protected void drawGrid(Canvas canvas) {
		if (xs == null)
			return;
		for (double x = xMin + xStep; x < xMax; x += xStep)
			canvas.drawLine(toX(x), plotTop, toX(x), plotBottom, gridPaint);
		for (int i = 1; i < DIVISIONS; i++) {
			float y = plotBottom - plotHeight * i / DIVISIONS;
			canvas.drawLine(plotLeft, y, plotRight, y, gridPaint);
		}
	}

	@Override
	protected void drawSeriesLine(Canvas c, Paint p, ChartSeries s, float level) {
		if (xs == null || s.values == null)
			return;
		List<ChartPoint> points = (s == primarySeries) ? pointsPrimary : pointsSecondary;
		points.clear();
		int n = Math.min(xs.length, s.values.length);
		Path path = new Path();
		for (int i = 0; i < n; i++) {
			ChartPoint point = new ChartPoint(this);
			point.x = toX(xs[i]);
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
		for (double x = xMin; x <= xMax; x += xStep)
			canvas.drawText(defaultFormat.format(x), toX(x), plotBottom + 5 * density + 2 * half, textPaint);
	}

	@Override
	protected void computeLayout() {
		// The sheet footer lists the values of the result.
		footerBitmap = textBitmap(footerLines(), textPaint, 10 * density);
	}

	/** The times to the target speed and to the three distances, one a line. */
	String[] footerLines() {
		BasicResultSheet sheet = (BasicResultSheet) resultSheet;
		Resources res = getResources();
		boolean mph = UnitsManager.ESpeed.MPH.equals(unitsManager.getUnit("unit_speed").getUnitEnum());
		return new String[] {
				res.getString(mph ? R.string.speed_accel_mph : R.string.speed_accel_kph) + " : " + xText(sheet.getSpeedAccelTime()),
				UnitsManager.getFirstDistanceLabel(res) + " : " + xText(sheet.getDistance1Time()),
				UnitsManager.getSecondDistanceLabel(res) + " : " + xText(sheet.getDistance2Time()) + " - "
						+ unitsManager.formatValueWithUnit("unit_speed", sheet.getDistance2Speed()),
				UnitsManager.getThirdDistanceLabel(res) + " : " + xText(sheet.getDistance3Time()) + " - "
						+ unitsManager.formatValueWithUnit("unit_speed", sheet.getDistance3Speed()) };
	}

	/** Bitmap of centred text lines with a margin around them. */
	private static Bitmap textBitmap(String[] lines, Paint paint, float margin) {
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
		if (!(resultSheet instanceof BasicResultSheet) || xs == null)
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

	/** Marks a time with "label : time s"; a time not reached marks nothing. */
	private RectF markTime(Canvas canvas, List<ChartPoint> points, double time, String label, Paint paint, RectF previous) {
		return time > 0 ? mark(canvas, points, time, label + " : " + xText(time), paint, previous) : previous;
	}

	/** Marks the point of a series nearest x with a text; with no such point keeps the previous label. */
	RectF mark(Canvas canvas, List<ChartPoint> points, double x, String text, Paint paint, RectF previous) {
		int nearest = 0;
		for (int i = 0; i < xs.length; i++)
			if (Math.abs(xs[i] - x) < Math.abs(xs[nearest] - x))
				nearest = i;
		if (nearest >= points.size())
			return previous;
		ChartPoint point = points.get(nearest);
		return drawPointLabel(canvas, point.x, point.y, text, paint, previous);
	}

	@Override
	protected void drawSelection(Canvas canvas) {
		if (sampleX == null || sampleX.length == 0)
			return;
		selectedIndex = findNearestX(selectedX);
		ChartPoint primary = pointsPrimary.get(selectedIndex);
		canvas.drawLine(primary.x, plotTop, primary.x, plotBottom, gridPaint);
		RectF label = drawPointLabel(canvas, primary.x, primary.y, xText(xs[selectedIndex]) + " : "
				+ defaultFormat.format(Math.round(primarySeries.values[selectedIndex])) + " " + unitsManager.getUnitLabel(primaryKey),
				highlightPaint, null);
		if (selectedIndex < pointsSecondary.size()) {
			ChartPoint secondary = pointsSecondary.get(selectedIndex);
			drawPointLabel(canvas, secondary.x, secondary.y, defaultFormat.format(Math.round(secondarySeries.values[selectedIndex])) + " "
					+ unitsManager.getUnitLabel(secondaryKey), linePaint, label);
		}
	}
}
