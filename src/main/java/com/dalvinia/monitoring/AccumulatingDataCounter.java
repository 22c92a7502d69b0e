package com.dalvinia.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds up the values of several counters of one metric, e.g. of several network interfaces.
 */
public class AccumulatingDataCounter extends DataCounter
{
	public AccumulatingDataCounter(SystemPerformanceMonitorImp monitor, CounterDescriptor descriptor, List<? extends DataCounter> counters)
	{
		super(monitor, descriptor);
		_counters = new ArrayList<DataCounter>(counters);
	}

	/**
	 * @return The sum; null if no counter has a value.
	 */
	@Override
	public Number collect() throws PerformanceMonitorException
	{
		double sum = 0;
		boolean any = false;
		for(DataCounter counter : _counters)
		{
			Number value = counter.collect();
			if(value != null)
			{
				sum += value.doubleValue();
				any = true;
			}
		}
		return any ? getDescriptor().getPreferredDataSampleType().convert(sum) : null;
	}

	@Override
	public void close()
	{
		for(DataCounter counter : _counters)
			counter.close();
	}

	private final List<DataCounter> _counters;
}
