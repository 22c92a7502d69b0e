package com.aldelix.trainer.controller.engines;

/**
 * The state of a playback engine, as the engine reports it. Listeners receive the ordinal.
 */
public enum EngineStatus
{
	/** Ready for a test. */
	IDLE,
	/** Receiving a test configuration or starting. */
	INITIALIZING,
	/** Running a test. */
	RUNNING,
	/** Stopping a test. */
	STOPPING,
	/** Working for another controller. */
	BUSY
}
