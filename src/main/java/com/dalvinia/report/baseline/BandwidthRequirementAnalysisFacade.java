package com.dalvinia.report.baseline;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

/**
 * The range of bandwidth (bytes per second) needed over the user levels of a baseline estimate.
 */
public class BandwidthRequirementAnalysisFacade extends MetricSetAnalysisFacade {

	public BandwidthRequirementAnalysisFacade(MetricSetDefinition set_def, IMetricSet set) {
		super(set_def, set);
	}

	/** The smallest bandwidth needed, in bytes per second. */
	public long getMinimumBandwidth() {
		return computeMetricMinimum(PredefinedMetricDefinition.BANDWIDTH_OUT).longValue();
	}

	/** The largest bandwidth needed, in bytes per second. */
	public long getMaximumBandwidth() {
		return computeMetricMaximum(PredefinedMetricDefinition.BANDWIDTH_OUT).longValue();
	}
}
