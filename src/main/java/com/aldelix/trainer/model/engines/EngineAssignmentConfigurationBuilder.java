/*
 * Collects assignment rules in the order they are added, plus the flag for unclaimed engines, and
 * build() passes both to the configuration, which copies the list, so later addRule calls leave
 * configurations already built unchanged.
 */
package com.aldelix.trainer.model.engines;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an {@link EngineAssignmentConfiguration}.
 */
public class EngineAssignmentConfigurationBuilder
{
	public EngineAssignmentConfigurationBuilder setDisableOtherEngines(boolean disable)
	{
		_disable_other_engines = disable;
		return this;
	}

	/**
	 * Appends a rule; rules are applied in the order added.
	 */
	public EngineAssignmentConfigurationBuilder addRule(EngineAssignmentRule rule)
	{
		// A null rule is refused here, when it is added, rather than later when the rules are
		// applied.
		if(rule == null)
			throw new NullPointerException("rule");
		_rules.add(rule);
		return this;
	}

	public EngineAssignmentConfiguration build()
	{
		return new EngineAssignmentConfiguration(_rules, _disable_other_engines);
	}

	private final List<EngineAssignmentRule> _rules = new ArrayList<EngineAssignmentRule>();
	private boolean _disable_other_engines = false;
}
