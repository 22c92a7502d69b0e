package com.aldelix.trainer.model.replay;

import java.io.Serializable;

/**
 * Decides how long a virtual user waits between pages (the think time), from the delay that was
 * recorded before the page.
 */
public abstract class ThinkTimeGenerator implements Serializable
{
	/**
	 * Returns the generator used when none is configured: the recorded think times.
	 */
	public static ThinkTimeGenerator getDefaultGenerator()
	{
		return new RecordedTTG();
	}

	/**
	 * Returns the generator one virtual user uses. Generators that keep no state per user return
	 * themselves.
	 */
	public ThinkTimeGenerator forUser()
	{
		return this;
	}

	/**
	 * Returns the think time (ms) before a page whose recorded delay was recorded_delay (ms).
	 */
	public abstract long getThinkTime(long recorded_delay);

	/**
	 * Returns the think time to expect on average (ms) for a recorded delay, for estimates.
	 */
	public abstract long getAverageThinkTime(long recorded_delay);

	/**
	 * Generators of the same class with the same settings are equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode();
	}

	private static final long serialVersionUID = 1L;
}
