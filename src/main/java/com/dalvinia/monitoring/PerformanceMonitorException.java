package com.dalvinia.monitoring;

/**
 * A performance counter could not be set up or read.
 */
public class PerformanceMonitorException extends Exception
{
	private static final long serialVersionUID = -3592021466401513637L;

	public PerformanceMonitorException(String message)
	{
		super(message);
	}

	public PerformanceMonitorException(Throwable cause)
	{
		super(cause);
	}

	public PerformanceMonitorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
