package com.briletor.data.vehicle;

import java.io.Serializable;
import java.util.UUID;

/**
 * A named state of a vehicle (tuning, tires...) that results are recorded under. Sorted by name;
 * two setups are the same when their ids are.
 */
public class VehicleSetup implements Serializable, Comparable<VehicleSetup>
{
	private static final long serialVersionUID = 1L;
	private String m_sId;
	private String m_sName;
	private String m_sDescription;

	/**
	 * A null id gives a new random one.
	 */
	public VehicleSetup(String szName, String szDescription, String szId)
	{
		m_sId = (szId != null ? szId : UUID.randomUUID().toString());
		m_sName = szName;
		m_sDescription = szDescription;
	}

	public String getId()
	{
		return m_sId;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setName(String szName)
	{
		m_sName = szName;
	}

	public String getDescription()
	{
		return m_sDescription;
	}

	public void setDescription(String szDescription)
	{
		m_sDescription = szDescription;
	}

	@Override
	public int compareTo(VehicleSetup other)
	{
		String name = (m_sName != null ? m_sName : "");
		String otherName = (other.m_sName != null ? other.m_sName : "");
		int result = name.compareToIgnoreCase(otherName);
		return (result != 0 ? result : m_sId.compareTo(other.m_sId));
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof VehicleSetup) && m_sId.equals(((VehicleSetup) other).m_sId);
	}

	@Override
	public int hashCode()
	{
		return m_sId.hashCode();
	}

	@Override
	public String toString()
	{
		return m_sName;
	}
}
