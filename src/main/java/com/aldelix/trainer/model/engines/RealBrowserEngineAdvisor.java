package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.model.SystemProperties;

/**
 * Recommends engines for real-browser testcases from the configured browser-user capacity of a remote engine.
 */
public class RealBrowserEngineAdvisor implements EngineCountAdvisor
{
	public RealBrowserEngineAdvisor()
	{
		_capacity = SystemProperties.getInstance().getEngineRealUserCapacity();
	}

	@Override
	public int estimateEnginesRequired(long max_users)
	{
		return divideRoundingUp(max_users, _capacity);
	}

	/**
	 * @return users / capacity rounded up; a capacity below 1 counts as 1.
	 */
	static int divideRoundingUp(long users, int capacity)
	{
		if(users <= 0)
			return 0;
		long per_engine = Math.max(1, capacity);
		return (int) Math.min(Integer.MAX_VALUE, (users + per_engine - 1) / per_engine);
	}

	private final int _capacity;
}
