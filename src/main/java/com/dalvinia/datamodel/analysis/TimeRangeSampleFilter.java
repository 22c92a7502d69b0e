package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * Accepts the samples taken up to a time (ms since the test start). Samples without an elapsed
 * time are accepted.
 */
public class TimeRangeSampleFilter implements SampleFilter {

	public TimeRangeSampleFilter(long max_elapsed_time) {
		_max_elapsed_time = max_elapsed_time;
	}

	@Override
	public boolean accept(MetricSetDefinition def, ISample sample) {
		int index = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		if (index < 0)
			return true;
		Object time = sample.getMetric(index);
		if (!(time instanceof Number))
			return true;
		return ((Number) time).longValue() <= _max_elapsed_time;
	}

	private final long _max_elapsed_time;
}
