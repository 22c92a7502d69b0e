package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Minimum, average, maximum and standard deviation of long values such as durations.
 */
public class LongSampleCalculator extends MinAveMaxCalculator {

	protected LongSampleCalculator(MetricSetDefinition set_def, MetricDefinition min, MetricDefinition max,
			MetricDefinition avg, MetricDefinition sdev) {
		super(set_def, min, max, avg, sdev, null);
	}

	/**
	 * Creates a calculator that publishes into the given columns of the set; columns the set does
	 * not define are skipped.
	 */
	public static LongSampleCalculator createCalculator(MetricSetDefinition set_def, MetricDefinition min,
			MetricDefinition avg, MetricDefinition max, MetricDefinition sdev) {
		return new LongSampleCalculator(set_def, min, max, avg, sdev);
	}
}
