/*
 * Gathers the DurationDetail values that one metric holds across the samples and hands them to
 * DurationDetail.combine as one merged value. A column the set lacks, or no such values, gives
 * null.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.DurationDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the individual durations of the samples into one detail, ordered by time offset.
 */
public class DurationDetailMerger implements MetricMerger {

	public DurationDetailMerger() {
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		List<DurationDetail> details = new ArrayList<DurationDetail>();
		for (ISample sample : samples) {
			Object value = sample.getMetric(index);
			// Values of other types, including null, are skipped rather than failing the cast.
			if (value instanceof DurationDetail)
				details.add((DurationDetail) value);
		}
		if (details.isEmpty())
			return null;
		return DurationDetail.combine(details);
	}

	private static final long serialVersionUID = 1L;
}
