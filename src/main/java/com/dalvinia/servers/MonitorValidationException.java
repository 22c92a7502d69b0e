package com.dalvinia.servers;

/**
 * A monitored server, or its monitoring agent, is not fit for monitoring (wrong version, busy, not reachable...).
 */
public class MonitorValidationException extends Exception
{
	private static final long serialVersionUID = 4262350339128838096L;

	public MonitorValidationException(String message)
	{
		super(message);
	}

	public MonitorValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
