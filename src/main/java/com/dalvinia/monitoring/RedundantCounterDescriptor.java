/*
 * Combines two descriptors: each query goes to the primary first and reaches the fallback only
 * when the primary answers nothing, meaning empty paths, a null key or a null counter. The metric
 * and the sample type always come from the primary, so the fallback's own are never reported.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.List;

/**
 * Reads a metric with a primary descriptor, or with a fallback where the primary gives no counter.
 */
public class RedundantCounterDescriptor implements CounterDescriptor
{
	public RedundantCounterDescriptor(CounterDescriptor primary, CounterDescriptor fallback)
	{
		_primary = primary;
		_fallback = fallback;
	}

	@Override
	public MetricDefinition getMetricDefinition()
	{
		return _primary.getMetricDefinition();
	}

	@Override
	public DataSampleType getPreferredDataSampleType()
	{
		return _primary.getPreferredDataSampleType();
	}

	@Override
	public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
	{
		List<String> paths = _primary.getWindowsPaths(monitor);
		if(paths.isEmpty())
			paths = _fallback.getWindowsPaths(monitor);
		return paths;
	}

	@Override
	public String getHttpKey()
	{
		String key = _primary.getHttpKey();
		return key != null ? key : _fallback.getHttpKey();
	}

	/**
	 * A failure of the primary is only fatal if the fallback gives no counter either.
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
	{
		DataCounter counter;
		PerformanceMonitorException primary_failure = null;
		try
		{
			counter = _primary.createPreferredCounterFor(monitor);
		}
		catch(PerformanceMonitorException ex)
		{
			counter = null;
			primary_failure = ex;
		}
		// A primary that threw is treated like one that gave no counter, so the fallback is still
		// tried.
		if(counter == null)
			counter = _fallback.createPreferredCounterFor(monitor);
		// The saved exception is rethrown only when both gave nothing; if the fallback itself
		// throws, its exception propagates in place of the primary's.
		if(counter == null && primary_failure != null)
			throw primary_failure;
		return counter;
	}

	@Override
	public String toString()
	{
		return "Redundant[" + _primary + ", " + _fallback + "]";
	}

	private final CounterDescriptor _primary;
	private final CounterDescriptor _fallback;
}
