package com.dalvinia.monitoring;

/**
 * The number type a counter's values are kept in, from the narrowest to the widest.
 */
public enum DataSampleType
{
	INT_TYPE,
	LONG_TYPE,
	DOUBLE_TYPE;

	/**
	 * @return The value as a number of this type; null stays null.
	 */
	public Number convert(Number value)
	{
		if(value == null)
			return null;
		switch(this)
		{
		case INT_TYPE:
			return Integer.valueOf((int) Math.round(value.doubleValue()));
		case LONG_TYPE:
			return Long.valueOf(Math.round(value.doubleValue()));
		default:
			return Double.valueOf(value.doubleValue());
		}
	}
}
