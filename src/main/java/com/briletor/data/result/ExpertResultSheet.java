/*
 * Power result that also records one gear: setVehicleSheet copies the vehicle's selected gear, and
 * getOverallRatio multiplies the gear ratio by the number looked up as FinalRatio. The gear is
 * written after the parent's extra data in both the binary and CSV forms, and setGear clears the
 * cache so derived values use the new ratio.
 */
package com.briletor.data.result;

import com.briletor.data.AppStorage;
import com.briletor.data.vehicle.IVehicleSheet;
import com.briletor.data.vehicle.VehicleGear;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Power result of an EXPERT vehicle: the engine speed comes from the ratio of the gear selected
 * for the run and the final ratio.
 */
public class ExpertResultSheet extends APowerResultSheet
{
	private static final long serialVersionUID = 1L;

	private VehicleGear m_gear;

	public ExpertResultSheet(AppStorage config)
	{
		super(Type.EXPERT, config);
	}

	/** Also records the vehicle's selected gear. */
	@Override
	public void setVehicleSheet(IVehicleSheet vehicleSheet)
	{
		super.setVehicleSheet(vehicleSheet);
		// A vehicle with no selected gear leaves the current gear unchanged.
		if (vehicleSheet != null && vehicleSheet.getSelectedGear() != null)
			setGear(vehicleSheet.getSelectedGear());
	}

	@Override
	public VehicleGear getGear()
	{
		return m_gear;
	}

	/** Keeps a copy, so editing the result's gear leaves the vehicle's alone. */
	@Override
	public void setGear(VehicleGear gear)
	{
		m_gear = (gear != null ? new VehicleGear(gear.getNumber(), gear.getRatio()) : null);
		clearCache();
	}

	@Override
	protected double getOverallRatio()
	{
		// Gear 3.5 with final 4.0 gives 14.0; without a gear it gives 4.0.
		return (m_gear != null ? m_gear.getRatio() : 1.0) * number("FinalRatio", 1.0);
	}

	@Override
	protected void writeExtra(DataOutputStream dos) throws IOException
	{
		super.writeExtra(dos);
		// The ordinal goes in a byte with -1 for no gear, and the ratio is then written as 0.
		dos.writeByte(m_gear != null ? m_gear.getNumber().ordinal() : -1);
		dos.writeDouble(m_gear != null ? m_gear.getRatio() : 0);
	}

	@Override
	protected void readExtra(DataInputStream dis) throws IOException
	{
		super.readExtra(dis);
		int number = dis.readByte();
		double ratio = dis.readDouble();
		// -1 gives no gear and the ratio is ignored; an ordinal beyond GearNumber's values throws
		// ArrayIndexOutOfBoundsException.
		m_gear = (number >= 0 ? new VehicleGear(VehicleGear.GearNumber.values()[number], ratio) : null);
	}

	@Override
	protected void writeCsvExtra(FileWriter writer) throws IOException
	{
		super.writeCsvExtra(writer);
		// Without a gear no line is written, and reading such text leaves m_gear as it was.
		if (m_gear != null)
			writeCsvLine(writer, "gear", m_gear.getNumber().name(), Double.toString(m_gear.getRatio()));
	}

	@Override
	protected void readCsvExtra(List<String> cells) throws IOException
	{
		// Parses the name and ratio text that writeCsvExtra wrote; every other key goes to the
		// parent.
		if (cells.get(0).equals("gear"))
			m_gear = new VehicleGear(VehicleGear.GearNumber.valueOf(cells.get(1)), Double.parseDouble(cells.get(2)));
		else
			super.readCsvExtra(cells);
	}
}
