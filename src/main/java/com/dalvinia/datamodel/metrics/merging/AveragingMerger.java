/*
 * Merges one metric of several samples into the arithmetic mean of their numeric values, skipping
 * samples where MergeUtil.number yields no value.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Takes the plain average of the values present, for example of a rate over several intervals.
 */
public class AveragingMerger implements MetricMerger {

	public static final AveragingMerger INSTANCE = new AveragingMerger();

	private AveragingMerger() {
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		double total = 0;
		int count = 0;
		for (ISample sample : samples) {
			Number value = MergeUtil.number(sample, index);
			if (value == null)
				continue;
			total += value.doubleValue();
			count++;
		}
		// The result is null rather than zero when no sample has a value, so an absent metric is
		// not averaged as 0. Example: values 2, missing, 4 give 3.0.
		if (count == 0)
			return null;
		return total / count;
	}

	/**
	 * Keeps the single shared instance after deserialization.
	 */
	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
