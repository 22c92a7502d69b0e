package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What applying engine assignment rules produced: the existing engines chosen and the pending launches of new ones.
 */
public class EngineAssignmentRuleResult
{
	public void add(EngineConfiguration config)
	{
		_configurations.add(config);
	}

	public void add(ListenableFuture<List<EngineConfigurationResult>> launch)
	{
		_launches.add(launch);
	}

	public void addAll(EngineAssignmentRuleResult other)
	{
		_configurations.addAll(other._configurations);
		_launches.addAll(other._launches);
	}

	/**
	 * @return The existing engines chosen.
	 */
	public List<EngineConfiguration> getConfigurations()
	{
		return Collections.unmodifiableList(_configurations);
	}

	/**
	 * @return The launches started, each completing with its results.
	 */
	public List<ListenableFuture<List<EngineConfigurationResult>>> getLaunches()
	{
		return Collections.unmodifiableList(_launches);
	}

	private final List<EngineConfiguration> _configurations = new ArrayList<EngineConfiguration>();
	private final List<ListenableFuture<List<EngineConfigurationResult>>> _launches = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>();
}
