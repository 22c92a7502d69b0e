package com.dalvinia.monitoring;

/**
 * A monitor's metric definitions changed, so the samples it delivers no longer fit the definitions the caller
 * expects; the caller must reload them.
 */
public class SampleDefinitionChangedException extends PerformanceMonitorException
{
	private static final long serialVersionUID = 6605516640245312807L;

	public SampleDefinitionChangedException(String message)
	{
		super(message);
	}
}
