/*
 * Reads one value from the report that its HttpMonitorImp fetches and caches, so counters sharing
 * a monitor read from one page fetched at most every 500 ms.
 */
package com.dalvinia.monitoring.http;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;

/**
 * Reads the value an HTTP-reporting server gives under the descriptor's HTTP key.
 */
public class HttpPerformanceCounter extends DataCounter
{
	public HttpPerformanceCounter(HttpMonitorImp monitor, CounterDescriptor descriptor)
	{
		super(monitor, descriptor);
		_http = monitor;
	}

	@Override
	public Number collect() throws PerformanceMonitorException
	{
		// A key the server does not report gives null here, and that null is handed to the sample
		// type's convert unchanged.
		Double value = _http.getValue(getDescriptor().getHttpKey());
		return getDescriptor().getPreferredDataSampleType().convert(value);
	}

	private final HttpMonitorImp _http;
}
