package com.briletor.data;

import java.io.Serializable;

/**
 * Base of the vehicle and result sheets: holds the sheet's type.
 */
public abstract class ASheet implements ISheet, Serializable
{
	private static final long serialVersionUID = 1L;
	protected Type m_type;

	public ASheet(Type nType)
	{
		m_type = nType;
	}

	@Override
	public Type getType()
	{
		return m_type;
	}
}
