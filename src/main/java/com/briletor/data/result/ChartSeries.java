package com.briletor.data.result;

/**
 * Data series drawn on the chart.
 * 
 */
class ChartSeries {
	/**
	 * Chart that drew this series; values, min and max are filled elsewhere.
	 */
	final BaseResultChart owner;
	/** raw data. */
	double[] values;
	/** Min and Max value. */
	double min;
	double max;

	ChartSeries(BaseResultChart owner) {
		this.owner = owner;
	}
}
