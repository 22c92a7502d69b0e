/*
 * Merges a metric by taking its last non-null value in sample order, through one shared instance.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Keeps the last value present, for example a running total.
 */
public class LastValueMerger implements MetricMerger {

	public static final LastValueMerger INSTANCE = new LastValueMerger();

	private LastValueMerger() {
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		// Walking backwards stops at the latest sample holding a value, so earlier samples are not
		// read once one is found.
		for (int i = samples.size() - 1; i >= 0; i--) {
			Object value = samples.get(i).getMetric(index);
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
