package com.aldelix.trainer.controller.engines;

import java.util.Collection;

/**
 * A working view of one cloud account: what the cloud offers it and how its engines are tracked.
 *
 * @param <T> The kind of engine the account's cloud runs.
 */
public abstract class CloudAccountConnection<T extends CloudEngineConfiguration>
{
	protected CloudAccountConnection(CloudAccountConfiguration account)
	{
		if(account == null)
			throw new NullPointerException("account");
		_account = account;
	}

	public CloudAccountConfiguration getAccount()
	{
		return _account;
	}

	/**
	 * Creates the group that tracks this account's engines.
	 */
	public abstract CloudEngineGroup<T> createNewEngineGroup();

	/**
	 * @return The launch recipes available to the account.
	 * @throws Exception If the recipes cannot be read.
	 */
	public abstract Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception;

	private final CloudAccountConfiguration _account;
}
