package com.briletor.data;

/**
 * A sheet of data, of a vehicle or of a result, and the kind of measure it is made for.
 */
public interface ISheet
{
	enum Type { BASIC, EXPERT }

	Type getType();
}
