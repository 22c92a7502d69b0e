package com.aldelix.trainer.model.replay;

import com.aldelix.util.TextFactory;

/**
 * No think time: pages follow each other without delay.
 */
public class NoTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long recorded_delay)
	{
		return 0;
	}

	@Override
	public long getAverageThinkTime(long recorded_delay)
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("NoTTG.name");
	}

	private static final long serialVersionUID = 1L;
}
