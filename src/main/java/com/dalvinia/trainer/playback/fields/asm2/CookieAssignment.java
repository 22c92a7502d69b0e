package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Assigns a field the value of a cookie of the user (possibly transformed).
 */
public class CookieAssignment extends Assignment
{
	public CookieAssignment(DataSource source)
	{
		if (source == null)
			throw new NullPointerException("source");
		_source = source;
	}

	@Override
	public void configureField(AssignmentContext context)
	{
		context.setFieldSource(_source, false);
	}

	@Override
	public String toString()
	{
		return "CookieAssignment[" + _source + "]";
	}

	private final DataSource _source;
}
