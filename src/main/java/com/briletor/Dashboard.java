package com.briletor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.briletor.calibration.LiveSpeedTracker;
import com.briletor.calibration.TripData;
import com.briletor.data.UnitType;

/**
 * Live view of the run in progress: TripData's speed, acceleration, distance and elapsed time,
 * redrawn each time the power sensor invalidates it.
 */
public class Dashboard extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private UnitType speedUnit;
	private UnitType accelUnit;
	private UnitType distanceUnit;
	private boolean cleared = true;

	public Dashboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(24 * getResources().getDisplayMetrics().density);
	}

	public void setUnits(UnitType speed, UnitType accel, UnitType distance) {
		speedUnit = speed;
		accelUnit = accel;
		distanceUnit = distance;
		invalidate();
	}

	public void clear() {
		cleared = true;
		invalidate();
	}

	/** New trip data arrived from the power sensor: show it again. */
	@Override
	public void postInvalidate() {
		cleared = false;
		super.postInvalidate();
	}

	/** The lines shown: speed, acceleration, distance and elapsed time, or none once cleared. */
	String[] getLines() {
		if (cleared) {
			return new String[0];
		}
		synchronized (LiveSpeedTracker.instance) {
			return new String[] {
					speedUnit.formatWithUnit(TripData.speed),
					accelUnit.formatWithUnit(TripData.acceleration),
					distanceUnit.formatWithUnit(TripData.distance),
					TripData.elapsed + " s" };
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String[] lines = getLines();
		float y = paint.getTextSize();
		for (String line : lines) {
			canvas.drawText(line, 0, y, paint);
			y += paint.getTextSize() * 1.2f;
		}
	}
}
