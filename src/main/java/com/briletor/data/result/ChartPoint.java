package com.briletor.data.result;

/**
 * Represent a point on back buffer that represent a marker.
 * 
 */
class ChartPoint {
	/**
	 * Chart owning this point; the lists are cleared on every rebuild.
	 */
	final BaseResultChart owner;
	/** Relative x position from left. **/
	float x;
	/** Relative y position from top. **/
	float y;

	ChartPoint(BaseResultChart owner) {
		this.owner = owner;
	}
}
