package com.aldelix.trainer.server.distributions;

/**
 * What a user distributor is asked to do: place a number of new users, given the users already
 * placed.
 */
public class UserDistributionParameters
{
	public UserDistributionParameters(LiveUserDistributionMap current, int users_to_add)
	{
		_current = current;
		_users_to_add = users_to_add;
	}

	public LiveUserDistributionMap getCurrentDistribution()
	{
		return _current;
	}

	public int getUsersToAdd()
	{
		return _users_to_add;
	}

	private final LiveUserDistributionMap _current;
	private final int _users_to_add;
}
