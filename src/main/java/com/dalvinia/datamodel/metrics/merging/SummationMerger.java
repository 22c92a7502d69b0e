package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Adds the values up. Counts and rates of simultaneous sources are summed this way.
 */
public class SummationMerger implements MetricMerger {

	public static final SummationMerger INSTANCE = new SummationMerger();

	private SummationMerger() {
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		return MergeUtil.sum(samples, set_def.findDefinitionIndex(def));
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
