package com.aldelix.trainer.server;

/**
 * Told when the status of a playback engine changes.
 */
public interface PlaybackEngineStatusListener
{
	/**
	 * @param status the ordinal of the new {@link com.aldelix.trainer.controller.engines.EngineStatus}
	 */
	void statusChanged(int status);
}
