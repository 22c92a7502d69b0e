package com.aldelix.trainer.controller.engines;

/**
 * Hears about the engine configurations of the {@link EngineConfigurationManager}, including the cloud state of
 * cloud engines.
 */
public interface EngineActivationListener extends CloudEngineStateChangeListener
{
	/**
	 * The configuration was added to the manager.
	 */
	void engineConfigurationAdded(EngineConfiguration config);
}
