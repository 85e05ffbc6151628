package com.briletor;

import android.os.Bundle;
import android.view.View;

import com.briletor.data.result.BaseResultChart;
import com.briletor.data.result.BasicResultSheet;

/**
 * Curve of one result full screen (extras vehicle_sheet and result_sheet): speed against time for
 * a timed run, power and torque against engine speed for a power run.
 */
public class ResultCurve extends FullscreenResultActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.result_curve);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (resultSheet != null) {
      boolean basic = resultSheet instanceof BasicResultSheet;
      findViewById(R.id.chart_basic).setVisibility(basic ? View.VISIBLE : View.GONE);
      findViewById(R.id.chart_power).setVisibility(basic ? View.GONE : View.VISIBLE);
      BaseResultChart chart = (BaseResultChart) findViewById(basic ? R.id.chart_basic : R.id.chart_power);
      chart.setResultSheet(resultSheet);
      chart.invalidate();
    }
  }
}
