package com.aldelix.trainer.controller.engines;

/**
 * Hears about the cloud state of engines.
 */
public interface CloudEngineStateChangeListener
{
	/**
	 * The cloud reported a new state for the engine.
	 */
	void engineConfigurationStateChanged(CloudEngineConfiguration config);

	/**
	 * A requested state change (e.g. a termination) failed.
	 */
	void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception ex);

	/**
	 * The engine came up but could not be enabled automatically.
	 */
	void engineAutoActivationFailed(CloudEngineConfiguration config, Exception ex);
}
