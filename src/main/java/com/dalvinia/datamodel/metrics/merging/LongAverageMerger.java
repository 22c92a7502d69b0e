package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Averages values weighted by a count metric of the same samples, for example average durations
 * weighted by the completions they were measured over. The first of the given count metrics that
 * the set holds is used; without one, or when every weight is 0, the values are averaged plainly.
 */
public class LongAverageMerger implements MetricMerger {

	public LongAverageMerger(MetricDefinition weight) {
		this(new MetricDefinition[] { weight });
	}

	public LongAverageMerger(MetricDefinition[] weights) {
		_weights = weights;
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		int weight_index = MergeUtil.findFirst(set_def, _weights);
		double total = 0;
		double total_weight = 0;
		double plain_total = 0;
		int plain_count = 0;
		for (ISample sample : samples) {
			Number value = MergeUtil.number(sample, index);
			if (value == null)
				continue;
			plain_total += value.doubleValue();
			plain_count++;
			double weight = 1;
			if (weight_index >= 0) {
				Number w = MergeUtil.number(sample, weight_index);
				weight = w == null ? 0 : w.doubleValue();
			}
			if (weight <= 0)
				continue;
			total += value.doubleValue() * weight;
			total_weight += weight;
		}
		// without any weight (for example no waiting users at all) the values count equally
		if (total_weight <= 0)
			return plain_count == 0 ? null : Math.round(plain_total / plain_count);
		return Math.round(total / total_weight);
	}

	private final MetricDefinition[] _weights;

	private static final long serialVersionUID = 1L;
}
