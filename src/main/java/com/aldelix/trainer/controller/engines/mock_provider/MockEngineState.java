package com.aldelix.trainer.controller.engines.mock_provider;

/**
 * The simulated provider states of a mock cloud engine.
 */
enum MockEngineState
{
	PENDING,
	RUNNING,
	SHUTTING_DOWN,
	TERMINATED,
	/** The simulated machine failed. */
	SPLAT
}
