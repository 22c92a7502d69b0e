package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * Combines the values of one metric from several samples into one value. A parallel merger
 * combines samples taken at the same time from several sources; a serial merger combines samples
 * taken one after another.
 */
public interface MetricMerger extends Serializable {

	/**
	 * Merges the values of the metric in the given samples.
	 *
	 * @param def the metric to merge
	 * @param set_def the layout of the samples, used to find the metric and any helper metrics
	 * @param samples the samples to merge
	 * @return the merged value, or null when no sample holds a value
	 */
	Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples);
}
