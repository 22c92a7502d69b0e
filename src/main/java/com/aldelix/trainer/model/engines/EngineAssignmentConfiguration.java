package com.aldelix.trainer.model.engines;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a load profile wants its engines chosen: the assignment rules, applied in order, and whether engines no rule
 * claims are disabled. It is saved with the profile. Build one with {@link EngineAssignmentConfigurationBuilder}.
 */
public class EngineAssignmentConfiguration implements Serializable
{
	private static final long serialVersionUID = 2520414263312627406L;

	EngineAssignmentConfiguration(List<EngineAssignmentRule> rules, boolean disable_other_engines)
	{
		_rules = new ArrayList<EngineAssignmentRule>(rules);
		_disable_other_engines = disable_other_engines;
	}

	/**
	 * @return The rules, in the order they are applied.
	 */
	public List<EngineAssignmentRule> getRules()
	{
		return Collections.unmodifiableList(_rules);
	}

	/**
	 * @return True if engines that no rule claims are disabled.
	 */
	public boolean getDisableOtherEngines()
	{
		return _disable_other_engines;
	}

	@Override
	public String toString()
	{
		return "EngineAssignment" + _rules + (_disable_other_engines ? " (others disabled)" : "");
	}

	private final ArrayList<EngineAssignmentRule> _rules;
	private final boolean _disable_other_engines;
}
