package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;

/**
 * Recommends engines for HTTP testcases from the configured user capacity of a remote engine.
 */
public class HttpEngineCountAdvisor implements EngineCountAdvisor
{
	/**
	 * @param profile The profile the advice is for. The estimate depends only on the engine capacity.
	 */
	public HttpEngineCountAdvisor(LoadProfile profile)
	{
		_capacity = SystemProperties.getInstance().getEngineUserCapacity();
	}

	@Override
	public int estimateEnginesRequired(long max_users)
	{
		return RealBrowserEngineAdvisor.divideRoundingUp(max_users, _capacity);
	}

	private final int _capacity;
}
