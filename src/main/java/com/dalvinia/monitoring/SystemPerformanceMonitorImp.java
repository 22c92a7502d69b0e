package com.dalvinia.monitoring;

/**
 * A kind of monitored host and the way its counters are read (Windows performance counters, Linux /proc, an HTTP
 * report). Descriptors create counters for it.
 */
public abstract class SystemPerformanceMonitorImp
{
	/**
	 * @return The monitored host; null for this machine.
	 */
	public abstract String getHostName();

	/**
	 * Releases what the implementation holds; its counters must not be used afterwards.
	 */
	public void close()
	{
	}

	@Override
	public String toString()
	{
		String host = getHostName();
		return getClass().getSimpleName() + "[" + (host == null ? "local" : host) + "]";
	}
}
