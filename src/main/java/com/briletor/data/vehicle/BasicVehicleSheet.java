/*
 * Vehicle sheet of type BASIC that has only the base Stock setup and Pitch parameter.
 */
package com.briletor.data.vehicle;

import com.briletor.data.ISheet;

public class BasicVehicleSheet
	extends AVehicleSheet
{
	private static final long serialVersionUID = -1107280687441034623L;

	public BasicVehicleSheet() {
		super(ISheet.Type.BASIC);		
	}
}
