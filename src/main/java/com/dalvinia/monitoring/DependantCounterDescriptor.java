package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric computed from other counters: the sum of the first counters divided by the sum of the rest, scaled
 * onto a range. For example a cache hit percentage is hits / (hits + misses) on 0..100, built from
 * {hits, hits, misses} with one numerator term.
 */
public class DependantCounterDescriptor extends PredefinedCounterDescriptor
{
	private static final long serialVersionUID = 1924061451003233082L;

	/**
	 * @param metric          The computed metric.
	 * @param type            Its sample type.
	 * @param min             The value of a ratio of 0.
	 * @param max             The value of a ratio of 1; results are kept within min..max.
	 * @param numerator_terms How many of the dependencies, from the start, are added up as the numerator; the rest
	 *                        form the denominator.
	 * @param dependencies    The counters read.
	 */
	public DependantCounterDescriptor(MetricDefinition metric, DataSampleType type, double min, double max, int numerator_terms, CounterDescriptor[] dependencies)
	{
		super(metric, type);
		if(numerator_terms < 0 || numerator_terms > dependencies.length)
			throw new IllegalArgumentException("numerator terms: " + numerator_terms);
		_min = min;
		_max = max;
		_numerator_terms = numerator_terms;
		_dependencies = dependencies.clone();
	}

	/**
	 * @return A counter computing the metric, or null if a dependency gives no counter on the monitor.
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
	{
		if(_dependencies == null)
			return super.createPreferredCounterFor(monitor);
		final List<DataCounter> counters = new ArrayList<DataCounter>(_dependencies.length);
		try
		{
			for(CounterDescriptor dependency : _dependencies)
			{
				DataCounter counter = dependency.createPreferredCounterFor(monitor);
				if(counter == null)
				{
					for(DataCounter created : counters)
						created.close();
					return null;
				}
				counters.add(counter);
			}
		}
		catch(PerformanceMonitorException ex)
		{
			for(DataCounter created : counters)
				created.close();
			throw ex;
		}

		return new DataCounter(monitor, this)
		{
			@Override
			public Number collect() throws PerformanceMonitorException
			{
				double numerator = 0, denominator = 0;
				for(int i = 0; i < counters.size(); i++)
				{
					Number value = counters.get(i).collect();
					if(value == null)
						return null;
					if(i < _numerator_terms)
						numerator += value.doubleValue();
					else
						denominator += value.doubleValue();
				}
				if(denominator == 0)
					return getPreferredDataSampleType().convert(_min);
				double result = _min + (_max - _min) * numerator / denominator;
				return getPreferredDataSampleType().convert(Math.max(_min, Math.min(_max, result)));
			}

			@Override
			public void close()
			{
				for(DataCounter counter : counters)
					counter.close();
			}
		};
	}

	private final double _min;
	private final double _max;
	private final int _numerator_terms;
	private final transient CounterDescriptor[] _dependencies;
}
