/*
 * Combines sample filters with a logical AND: accept asks each added filter in turn and stops at
 * the first refusal.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines filters: a sample is analysed only when every filter accepts it.
 */
public class LoadtestAnalysisFilter implements SampleFilter {

	public LoadtestAnalysisFilter() {
	}

	public void addFilter(SampleFilter filter) {
		_filters.add(filter);
	}

	@Override
	public boolean accept(MetricSetDefinition def, ISample sample) {
		for (SampleFilter filter : _filters) {
			if (!filter.accept(def, sample))
				return false;
		}
		// This line is also reached when no filter was added, so an empty combination accepts
		// every sample.
		return true;
	}

	private final List<SampleFilter> _filters = new ArrayList<SampleFilter>();
}
