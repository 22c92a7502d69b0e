/*
 * Wraps one counter and reuses its descriptor, so each reading becomes a fixed base minus the
 * wrapped value; close is passed through.
 */
package com.dalvinia.monitoring;

/**
 * Reports a base minus another counter's value, e.g. 100 minus the idle percentage.
 */
public class DifferencedCounter extends DataCounter
{
	public DifferencedCounter(SystemPerformanceMonitorImp monitor, DataCounter counter, Number base)
	{
		super(monitor, counter.getDescriptor());
		_counter = counter;
		_base = base;
	}

	@Override
	public Number collect() throws PerformanceMonitorException
	{
		Number value = _counter.collect();
		if(value == null)
			return null;
		// With base 100 and a reading of 37.6, an INT_TYPE descriptor rounds 62.4 to 62.
		return getDescriptor().getPreferredDataSampleType().convert(_base.doubleValue() - value.doubleValue());
	}

	@Override
	public void close()
	{
		_counter.close();
	}

	private final DataCounter _counter;
	private final Number _base;
}
