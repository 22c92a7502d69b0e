/*
 * Merges standard deviations of sample groups into the deviation of all their values, using each
 * sample's average metric and a count weight, both found through the set definition. merge gathers
 * count-weighted sums of means and of s² + m², then takes the mean of squares minus the squared
 * mean.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Combines standard deviations of groups into the standard deviation of all values, from each
 * group's count and average: variance = sum(n * (s^2 + m^2)) / N - M^2.
 */
public class StandardDeviationMerger implements MetricMerger {

	public StandardDeviationMerger(MetricDefinition weight, MetricDefinition average) {
		this(new MetricDefinition[] { weight }, average);
	}

	public StandardDeviationMerger(MetricDefinition[] weights, MetricDefinition average) {
		_weights = weights;
		_average = average;
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		int average_index = set_def.findDefinitionIndex(_average);
		if (index < 0 || average_index < 0)
			return null;
		// The first weight metric present in the set is used; with none, every sample counts with
		// weight 1.
		int weight_index = MergeUtil.findFirst(set_def, _weights);
		double n_total = 0;
		double weighted_mean = 0;
		double weighted_square = 0;
		for (ISample sample : samples) {
			Number sdev = MergeUtil.number(sample, index);
			Number mean = MergeUtil.number(sample, average_index);
			if (sdev == null || mean == null)
				continue;
			double n = 1;
			if (weight_index >= 0) {
				Number w = MergeUtil.number(sample, weight_index);
				n = w == null ? 0 : w.doubleValue();
			}
			// Samples with a missing or non-positive count add nothing.
			if (n <= 0)
				continue;
			double s = sdev.doubleValue();
			double m = mean.doubleValue();
			n_total += n;
			weighted_mean += n * m;
			weighted_square += n * (s * s + m * m);
		}
		if (n_total <= 0)
			return null;
		// Example: n=2, s=1, m=2 and n=2, s=1, m=4 give mean 12 / 4 = 3 and variance 44 / 4 − 9 =
		// 2, so the result is √2 ≈ 1.414.
		double overall_mean = weighted_mean / n_total;
		double variance = weighted_square / n_total - overall_mean * overall_mean;
		// Rounding can make the difference slightly negative, so it is clamped at 0 before the
		// square root.
		return Math.sqrt(Math.max(variance, 0));
	}

	private final MetricDefinition[] _weights;
	private final MetricDefinition _average;

	private static final long serialVersionUID = 1L;
}
