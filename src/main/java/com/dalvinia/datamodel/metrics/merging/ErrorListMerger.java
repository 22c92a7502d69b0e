/*
 * Builds one list of errors from the List values a metric holds in each sample, keeping the first
 * occurrence of each error in sample order.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the error lists of the samples into one list, in sample order.
 */
public class ErrorListMerger implements MetricMerger {

	public ErrorListMerger() {
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		// Stays null until some sample holds a List, so no lists give null while a single empty
		// list gives an empty result.
		ArrayList<Object> merged = null;
		for (ISample sample : samples) {
			Object value = sample.getMetric(index);
			if (!(value instanceof List))
				continue;
			if (merged == null)
				merged = new ArrayList<Object>();
			for (Object error : (List<?>) value) {
				// Equal errors from several samples are kept once.
				if (!merged.contains(error))
					merged.add(error);
			}
		}
		return merged;
	}

	private static final long serialVersionUID = 1L;
}
