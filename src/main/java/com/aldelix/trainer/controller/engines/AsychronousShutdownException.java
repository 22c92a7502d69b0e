package com.aldelix.trainer.controller.engines;

/**
 * Thrown by {@link EngineConfiguration#initiateShutdown()} when the shutdown was started but finishes later, e.g. a
 * cloud engine whose termination was scheduled.
 */
public class AsychronousShutdownException extends RuntimeException
{
	private static final long serialVersionUID = -2287403546318916414L;

	public AsychronousShutdownException()
	{
		super("engine shutdown continues asynchronously");
	}
}
