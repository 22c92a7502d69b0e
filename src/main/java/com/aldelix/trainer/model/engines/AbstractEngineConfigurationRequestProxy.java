package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Applies the engine assignment rules of a load profile to the configured engines; subclasses decide what enabling,
 * disabling and launching mean (really doing it, only validating, or only counting).
 */
public abstract class AbstractEngineConfigurationRequestProxy implements EngineConfigurationRequestProxy
{
	protected AbstractEngineConfigurationRequestProxy(LoadProfile profile)
	{
		_profile = profile;
	}

	/**
	 * Applies the rules in order to the engines of the engine configuration manager. The engines no rule claims
	 * are disabled if the configuration says so, and handed to {@link #setRemainingEngines(Collection)}.
	 */
	public EngineAssignmentRuleResult configure(EngineAssignmentConfiguration cfg)
	{
		List<EngineConfiguration> unclaimed = new ArrayList<EngineConfiguration>(EngineConfigurationManager.INSTANCE.getConfigurations());
		EngineAssignmentRuleResult result = new EngineAssignmentRuleResult();
		for(EngineAssignmentRule rule : cfg.getRules())
			result.addAll(rule.applyConfiguration(unclaimed, this));

		if(cfg.getDisableOtherEngines())
		{
			for(EngineConfiguration config : unclaimed)
				setConfigurationState(config, false);
			setRemainingEngines(Collections.<EngineConfiguration>emptyList());
		}
		else
			setRemainingEngines(unclaimed);
		return result;
	}

	/**
	 * @return REAL_BROWSER if the profile has browser testcases, HTTP otherwise; null without a profile.
	 */
	@Override
	public TestcaseType getOptimalTypeForEngineLaunch()
	{
		if(_profile == null)
			return null;
		return _profile.includesBrowserTestcases() ? TestcaseType.REAL_BROWSER : TestcaseType.HTTP;
	}

	/**
	 * @return A provider choosing, among the recipes of the account's connection, the best one for the type as
	 *         ranked by {@link CloudImageMatcher}.
	 */
	protected ICloudMachineLaunchRecipeProvider getBestCloudMachineProviderForTestcaseType(CloudAccountConfiguration account, TestcaseType type)
	{
		final CloudImageMatcher matcher = new CloudImageMatcher(type);
		return new ICloudMachineLaunchRecipeProvider()
		{
			@Override
			public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(AmazonConnection connection)
			{
				Collection<? extends CloudMachineLaunchRecipe> recipes = connection.getCloudLaunchRecipes();
				if(recipes.isEmpty())
					throw new NoSuchElementException("No launch recipe is available for account " + connection.getAccount().getDisplayName());
				return Collections.max(recipes, matcher);
			}

			@Override
			public Set<TestcaseType> getExpectedTestcaseTypes()
			{
				return matcher.getExpectedEngineTypes();
			}
		};
	}

	protected LoadProfile getLoadProfile()
	{
		return _profile;
	}

	private final LoadProfile _profile;
}
