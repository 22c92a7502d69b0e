package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.io.Serializable;
import java.util.Collection;

/**
 * One step of choosing engines for a test. Rules are saved with the load profile.
 */
public interface EngineAssignmentRule extends Serializable
{
	/**
	 * Claims engines from the existing configurations, removing the ones it handles from the collection, and asks
	 * the proxy to enable, disable or launch engines.
	 *
	 * @param existing_configurations The engines not yet claimed by an earlier rule; modified.
	 * @param proxy Carries out the rule's requests.
	 * @return The engines the rule uses and the launches it started.
	 */
	EngineAssignmentRuleResult applyConfiguration(Collection<? extends EngineConfiguration> existing_configurations, EngineConfigurationRequestProxy proxy);
}
