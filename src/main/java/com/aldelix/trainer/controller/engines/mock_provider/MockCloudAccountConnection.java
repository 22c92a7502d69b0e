/*
 * Ties a mock account into the engine framework. Each createNewEngineGroup call builds a new
 * MockEngineGroup bound to this connection's account, and the recipe list is always empty.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

import java.util.Collection;
import java.util.Collections;

/**
 * The connection of a mock account. The simulated provider needs no recipes.
 */
class MockCloudAccountConnection extends CloudAccountConnection<MockCloudEngineConfiguration>
{
	MockCloudAccountConnection(MockCloudAccountConfiguration account)
	{
		super(account);
	}

	@Override
	public CloudEngineGroup<MockCloudEngineConfiguration> createNewEngineGroup()
	{
		// The group rejects any added engine whose account differs from this one.
		return new MockEngineGroup(getAccount());
	}

	@Override
	public Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes()
	{
		// Empty, so no recipe files are offered for mock accounts.
		return Collections.emptyList();
	}
}
