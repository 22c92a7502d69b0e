/*
 * Replays each recorded delay unchanged as the think time, both for single pages and for
 * estimates.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.TextFactory;

/**
 * Waits the think times that were recorded.
 */
public class RecordedTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long recorded_delay)
	{
		// Negative recorded delays are clamped to zero, so no wait is ever negative.
		return Math.max(0, recorded_delay);
	}

	@Override
	public long getAverageThinkTime(long recorded_delay)
	{
		return Math.max(0, recorded_delay);
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("RecordedTTG.name");
	}

	private static final long serialVersionUID = 1L;
}
