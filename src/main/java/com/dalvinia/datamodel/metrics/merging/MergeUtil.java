package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Helpers shared by the mergers.
 */
final class MergeUtil {

	private MergeUtil() {
	}

	/** Returns the numeric value of the column in the sample, or null. */
	static Number number(ISample sample, int index) {
		if (index < 0)
			return null;
		Object value = sample.getMetric(index);
		return value instanceof Number ? (Number) value : null;
	}

	/** Sums the column over the samples; null when no sample holds a number. */
	static Number sum(List<ISample> samples, int index) {
		if (index < 0)
			return null;
		boolean integral = true;
		boolean found = false;
		long long_sum = 0;
		double double_sum = 0;
		for (ISample sample : samples) {
			Number value = number(sample, index);
			if (value == null)
				continue;
			found = true;
			if (value instanceof Float || value instanceof Double)
				integral = false;
			long_sum += value.longValue();
			double_sum += value.doubleValue();
		}
		if (!found)
			return null;
		if (integral)
			return long_sum;
		return double_sum;
	}

	/** Returns the index of the first of the definitions present in the set, or -1. */
	static int findFirst(MetricSetDefinition set_def, MetricDefinition[] defs) {
		if (defs == null)
			return -1;
		for (MetricDefinition def : defs) {
			int index = set_def.findDefinitionIndex(def);
			if (index >= 0)
				return index;
		}
		return -1;
	}
}
