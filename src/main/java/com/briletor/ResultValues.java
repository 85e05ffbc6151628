/*
 * Shows the values of one result. Each onResume clears the panel and inflates either the timed run
 * layout or the power layout into it, chosen by the sheet's type, then fills it. showTimedRun
 * labels the three distances and the speed target in the user's units and prints times with at
 * most two decimals. showPower is static, so ResultParameters fills its header with the same
 * views. onClickShowCurve passes the same vehicle id and result path on to ResultCurve.
 */
package com.briletor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletor.data.UnitsManager;
import com.briletor.data.result.APowerResultSheet;
import com.briletor.data.result.BasicResultSheet;

import java.text.DecimalFormat;

/**
 * Values of one result (extras vehicle_sheet and result_sheet) with the same views as the result
 * dialogs of the measure screen, the web link and a button to the curve.
 */
public class ResultValues extends WebLinkResultActivity {

  /**
   * At most two decimals, with trailing zeros dropped: 4.5 prints as "4.5" and 4.567 as "4.57".
   */
  private final DecimalFormat detailFormat = new DecimalFormat("#.##");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.result_values);
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (resultSheet != null) {
      ViewGroup panel = (ViewGroup) findViewById(R.id.result_values_panel);
      // Cleared first because onResume runs again on each return to the screen; without this,
      // another layout would be added every time.
      panel.removeAllViews();
      // inflate with attachToRoot set returns the panel itself, and findViewById on the panel
      // still reaches the new child views.
      if (resultSheet instanceof BasicResultSheet)
        showTimedRun(getLayoutInflater().inflate(R.layout.timed_run_dialog, panel, true), (BasicResultSheet) resultSheet);
      else
        showPower(getLayoutInflater().inflate(R.layout.power_dialog, panel, true), (APowerResultSheet) resultSheet, unitsManager);
    }
  }

  @Override
  public void onClickShowCurve(View view) {
    Intent intent = new Intent(this, ResultCurve.class);
    intent.putExtra("vehicle_sheet", vehicleSheet.getUniqueId());
    intent.putExtra("result_sheet", resultSheetPath);
    startActivity(intent);
  }

  private void showTimedRun(View layout, BasicResultSheet sheet) {
    ((TextView) layout.findViewById(R.id.txt_distance_accel_1)).setText(UnitsManager.getFirstDistanceLabel(getResources()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_2)).setText(UnitsManager.getSecondDistanceLabel(getResources()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_3)).setText(UnitsManager.getThirdDistanceLabel(getResources()));
    // The speed target label uses the mph text only when the speed unit is MPH; every other unit
    // gets the kph text.
    if (UnitsManager.ESpeed.MPH.equals(unitsManager.getUnit("unit_speed").getUnitEnum()))
      ((TextView) layout.findViewById(R.id.txt_speed_accel)).setText(R.string.speed_accel_mph);
    else
      ((TextView) layout.findViewById(R.id.txt_speed_accel)).setText(R.string.speed_accel_kph);

    ((TextView) layout.findViewById(R.id.txt_speed_accel_time_value)).setText(detailFormat.format(sheet.getSpeedAccelTime()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_1_time_value)).setText(detailFormat.format(sheet.getDistance1Time()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_2_time_value)).setText(detailFormat.format(sheet.getDistance2Time()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_3_time_value)).setText(detailFormat.format(sheet.getDistance3Time()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_2_speed_value)).setText(unitsManager.formatValue("unit_speed", sheet.getDistance2Speed()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_3_speed_value)).setText(unitsManager.formatValue("unit_speed", sheet.getDistance3Speed()));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_2_speed_unit)).setText(unitsManager.getUnitLabel("unit_speed"));
    ((TextView) layout.findViewById(R.id.txt_distance_accel_3_speed_unit)).setText(unitsManager.getUnitLabel("unit_speed"));

    // An unsynced sheet shows both the general warning and the accuracy note.
    layout.findViewById(R.id.result_warning).setVisibility(sheet.isSynced() ? View.GONE : View.VISIBLE);
    layout.findViewById(R.id.warning_measure_not_accurate).setVisibility(sheet.isSynced() ? View.GONE : View.VISIBLE);
  }

  /**
   * Fills the views of layout power_dialog with a power result, its warnings included. The result
   * parameters screen shows its header with it too.
   */
  static void showPower(View layout, APowerResultSheet sheet, UnitsManager units) {
    ((TextView) layout.findViewById(R.id.txt_power)).setText(units.formatValueWithUnit("unit_power", sheet.getPower()));
    ((TextView) layout.findViewById(R.id.txt_torque)).setText(units.formatValueWithUnit("unit_torque", sheet.getTorque()));
    ((TextView) layout.findViewById(R.id.txt_power_rev)).setText(Integer.toString(sheet.getPowerRev()));
    ((TextView) layout.findViewById(R.id.txt_torque_rev)).setText(Integer.toString(sheet.getTorqueRev()));

    boolean notAccurate = !sheet.isSynced();
    // A correction-exempt sheet never shows the disabled or the out-of-date warning. Stale weather
    // is reported only when correction is enabled, so at most one of the two correction warnings
    // shows. For example, a sheet that is not exempt, has correction enabled and has stale weather
    // shows only the weather warning.
    boolean correctionDisabled = !sheet.isCorrectionExempt() && !sheet.isCorrectionEnabled();
    boolean weatherOutOfDate = !sheet.isCorrectionExempt() && !correctionDisabled && sheet.isWeatherOutOfDate();
    layout.findViewById(R.id.warning_measure_not_accurate).setVisibility(notAccurate ? View.VISIBLE : View.GONE);
    layout.findViewById(R.id.warning_correction_disabled).setVisibility(correctionDisabled ? View.VISIBLE : View.GONE);
    layout.findViewById(R.id.warning_weather_out_of_date).setVisibility(weatherOutOfDate ? View.VISIBLE : View.GONE);
    // The general warning appears whenever any of the three specific warnings does.
    layout.findViewById(R.id.result_warning).setVisibility(notAccurate || correctionDisabled || weatherOutOfDate ? View.VISIBLE : View.GONE);
  }
}
