package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Per-account view of Amazon EC2. Lazily creates and caches the {@link Ec2Operations} for the account's keys and
 * region.
 */
public class AmazonConnection extends CloudAccountConnection<AmazonCloudEngineConfiguration>
{
	public AmazonConnection(AmazonConfiguration account)
	{
		super(account);
	}

	@Override
	public AmazonConfiguration getAccount()
	{
		// The constructor only accepts AmazonConfiguration, so this cast holds.
		return (AmazonConfiguration) super.getAccount();
	}

	/**
	 * Credentials and region are read once; later edits of the account are not seen by the cached operations.
	 */
	public synchronized Ec2Operations getEc2Operations()
	{
		if(_ec2 == null)
		{
			AmazonConfiguration account = getAccount();
			_ec2 = AwsServiceFactory.createEc2Operations(account.getAccessKeyId(), account.getSecretKey(),
					account.getRegion().getAWSRegionIdentifier());
		}
		return _ec2;
	}

	@Override
	public CloudEngineGroup<AmazonCloudEngineConfiguration> createNewEngineGroup()
	{
		return new AmazonEngineGroup(this);
	}

	/**
	 * @return The built-in recipes available in the account's region, followed by the account's saved recipes.
	 */
	@Override
	public Collection<AmazonAMICloudMachineLaunchRecipe> getCloudLaunchRecipes()
	{
		List<AmazonAMICloudMachineLaunchRecipe> recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
		recipes.addAll(UserDataEngines.getUserDataEngines(getAccount()));
		recipes.addAll(CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(getAccount()));
		return recipes;
	}

	private Ec2Operations _ec2 = null;
}
