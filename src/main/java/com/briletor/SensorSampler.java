package com.briletor;

/**
 * Owner of the sensor readings that SensorSnapshot copies.
 */
public interface SensorSampler {
}
