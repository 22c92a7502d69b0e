package com.dalvinia.monitoring;

/**
 * Reads one metric on one monitored host.
 */
public abstract class DataCounter
{
	protected DataCounter(SystemPerformanceMonitorImp monitor, CounterDescriptor descriptor)
	{
		_monitor = monitor;
		_descriptor = descriptor;
	}

	public SystemPerformanceMonitorImp getMonitor()
	{
		return _monitor;
	}

	public CounterDescriptor getDescriptor()
	{
		return _descriptor;
	}

	/**
	 * Reads the current value. Rates are computed over the time since the previous call.
	 *
	 * @return The value, or null if none is available yet.
	 */
	public abstract Number collect() throws PerformanceMonitorException;

	/**
	 * Releases what the counter holds on the host.
	 */
	public void close()
	{
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + _descriptor.getMetricDefinition() + "]";
	}

	private final SystemPerformanceMonitorImp _monitor;
	private final CounterDescriptor _descriptor;
}
