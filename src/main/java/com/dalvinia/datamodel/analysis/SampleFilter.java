package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Decides which samples take part in an analysis.
 */
public interface SampleFilter {

	/** Whether the sample, laid out by the definition, is analysed. */
	boolean accept(MetricSetDefinition def, ISample sample);
}
