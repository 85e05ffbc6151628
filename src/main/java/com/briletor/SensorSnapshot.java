/*
 * Holds the accuracy, timestamp and values of one SensorEvent, tagged with the SensorSampler that
 * took it.
 */
package com.briletor;

import android.hardware.SensorEvent;

public class SensorSnapshot {
  final SensorSampler owner;

  public int accuracy;
  public long timestamp;
  public float[] values;

  public SensorSnapshot(SensorSampler owner, SensorEvent event) {
    this.owner = owner;

    accuracy = event.accuracy;
    timestamp = event.timestamp;

    // Copies into a new array, so later writes to the event's array do not change this snapshot.
    values = new float[event.values.length];
    for (int i = 0; i < event.values.length; i++)
      values[i] = event.values[i];
  }
}
