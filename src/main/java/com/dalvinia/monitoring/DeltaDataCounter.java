package com.dalvinia.monitoring;

/**
 * Turns a running total into the increase since the previous reading; the first reading gives 0.
 */
public class DeltaDataCounter extends DataCounter
{
	public DeltaDataCounter(SystemPerformanceMonitorImp monitor, DataCounter counter)
	{
		super(monitor, counter.getDescriptor());
		_counter = counter;
	}

	@Override
	public synchronized Number collect() throws PerformanceMonitorException
	{
		Number value = _counter.collect();
		if(value == null)
			return null;
		Number previous = _previous;
		_previous = value;
		double delta = previous == null ? 0 : value.doubleValue() - previous.doubleValue();
		// A total that went down was reset on the host.
		if(delta < 0)
			delta = 0;
		return getDescriptor().getPreferredDataSampleType().convert(delta);
	}

	@Override
	public void close()
	{
		_counter.close();
	}

	private final DataCounter _counter;
	private Number _previous = null;
}
