package com.aldelix.trainer.server.distributions;

/**
 * Where a user distributor placed new users, and how many it could not place.
 */
public class UserDistributionResult
{
	public UserDistributionResult(UserDistributionMap users_to_add, int unaccounted_users)
	{
		_users_to_add = users_to_add;
		_unaccounted_users = unaccounted_users;
	}

	public final UserDistributionMap _users_to_add;
	public final int _unaccounted_users;
}
