/*
 * Merges one metric of several samples into the smallest or the largest numeric value, depending
 * on the instance. The winning value is returned as its original Number object, not converted to
 * double.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Keeps the smallest or the largest value present.
 */
public class ComparisonMerger implements MetricMerger {

	public static final ComparisonMerger MINIMUM_MERGER = new ComparisonMerger(false);
	public static final ComparisonMerger MAXIMUM_MERGER = new ComparisonMerger(true);

	private ComparisonMerger(boolean maximum) {
		_maximum = maximum;
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0)
			return null;
		Number best = null;
		for (ISample sample : samples) {
			Number value = MergeUtil.number(sample, index);
			if (value == null)
				continue;
			// Values are compared by doubleValue, and the strict comparisons keep the first of
			// equal values. Example: 5, 7, 7 under MAXIMUM_MERGER return the first 7.
			if (best == null
					|| (_maximum && value.doubleValue() > best.doubleValue())
					|| (!_maximum && value.doubleValue() < best.doubleValue()))
				best = value;
		}
		// The result is null when the set lacks the metric or no sample has a value.
		return best;
	}

	/**
	 * Maps a deserialized copy back onto the matching shared instance.
	 */
	private Object readResolve() {
		return _maximum ? MAXIMUM_MERGER : MINIMUM_MERGER;
	}

	private final boolean _maximum;

	private static final long serialVersionUID = 1L;
}
