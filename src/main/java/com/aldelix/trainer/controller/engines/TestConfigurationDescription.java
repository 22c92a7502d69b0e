package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies the test an engine collects data for and the metric definitions it fills: the test's summary
 * definitions and the definitions of the engine's own metrics.
 */
public class TestConfigurationDescription implements Serializable
{
	private static final long serialVersionUID = -7127316046633271432L;

	/**
	 * @param test_id          The test's ID.
	 * @param test_definitions The test summary definitions.
	 * @param engine_definitions The engine's definitions, or null when no engine metrics are collected (replays).
	 */
	public TestConfigurationDescription(UUID test_id, TestSummaryMetricDefinition test_definitions, EngineMetricSetDefinition engine_definitions)
	{
		_test_id = test_id;
		_test_definitions = test_definitions;
		_engine_definitions = engine_definitions;
	}

	public UUID getTestId()
	{
		return _test_id;
	}

	public TestSummaryMetricDefinition getTestDefinitions()
	{
		return _test_definitions;
	}

	/**
	 * @return The engine's definitions, or null.
	 */
	public EngineMetricSetDefinition getEngineDefinitions()
	{
		return _engine_definitions;
	}

	private final UUID _test_id;
	private final TestSummaryMetricDefinition _test_definitions;
	private final EngineMetricSetDefinition _engine_definitions;
}
