package com.aldelix.trainer.controller.engines;

import com.dalvinia.filing.PreparedObjectSerializer;

/**
 * Carries an engine's test configuration to the engine, serialized ahead of the transfer for remote engines.
 */
public class TestConfigurationTransferrer extends PreparedObjectSerializer<EngineConfigurationData>
{
	private static final long serialVersionUID = 1457207911815223419L;

	public TestConfigurationTransferrer(EngineConfigurationData data)
	{
		super(data);
	}
}
