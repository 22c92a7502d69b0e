/*
 * Merges a metric by taking its first non-null value in sample order, through one shared instance.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Keeps the first value present, for example the start time of a period.
 */
public class FirstValueMerger implements MetricMerger {

	public static final FirstValueMerger INSTANCE = new FirstValueMerger();

	private FirstValueMerger() {
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		for (ISample sample : samples) {
			Object value = sample.getMetric(index);
			// A null value means the sample has nothing for the metric, so the scan moves on; all
			// null gives null.
			if (value != null)
				return value;
		}
		return null;
	}

	/**
	 * Deserialization hands back the shared instance instead of the newly read copy.
	 */
	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
