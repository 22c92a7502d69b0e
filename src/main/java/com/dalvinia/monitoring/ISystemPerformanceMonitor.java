package com.dalvinia.monitoring;

import java.util.List;

/**
 * Keeps the latest values of a set of counters of one host.
 */
public interface ISystemPerformanceMonitor
{
	/**
	 * How long after reading a value a refresh should be requested, in ms, so the next reading is recent.
	 */
	long SUGGESTED_POST_READ_REFRESH_LATENCY = 250;

	/**
	 * @return The counter's most recent value, read now if there is none yet; null if the host gives none.
	 */
	Number getLastValueFromCounter(CounterDescriptor counter) throws PerformanceMonitorException;

	/**
	 * Asks for the active counters to be read again in the given number of ms.
	 */
	void requestCounterUpdateIn(long ms);

	/**
	 * Sets the counters kept up to date.
	 *
	 * @param suppress_unsupported True to skip counters the host cannot give; false to fail on them.
	 */
	void setActiveCounters(List<? extends CounterDescriptor> counters, boolean suppress_unsupported) throws PerformanceMonitorException;

	/**
	 * @return A monitor of the same host with the same active counters but values of its own, for another reader;
	 *         rates are computed per reader.
	 */
	ISystemPerformanceMonitor replicate() throws PerformanceMonitorException;
}
