package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

/**
 * A system whose load figures come from performance counters of its local performance monitor.
 */
public abstract class PerformanceMonitoredSystem extends AbstractSystem
{
	/**
	 * Returns the counter that measures the processor utilization.
	 */
	protected abstract CounterDescriptor getDefaultProcessorUtilizationCounter();

	/**
	 * Returns the most recent value of a counter of the local performance monitor.
	 *
	 * @throws Exception if there is no monitor or the counter cannot be read
	 */
	protected int lookupLastValue(CounterDescriptor descriptor) throws Exception
	{
		SystemPerformanceMonitor monitor = getLocalPerformanceMonitor();
		if (monitor == null)
			throw new IllegalStateException("no local performance monitor");
		Number value = monitor.getLastValueFromCounter(descriptor);
		if (value == null)
			throw new IllegalStateException("no value for " + descriptor);
		return value.intValue();
	}

	/**
	 * Returns the processor utilization counter's most recent value.
	 *
	 * @throws IllegalStateException if the counter cannot be read
	 */
	@Override
	public int getLoad()
	{
		try
		{
			return lookupLastValue(getDefaultProcessorUtilizationCounter());
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("unable to read the processor utilization", e);
		}
	}
}
