package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.List;

/**
 * Recomputes a failure rate from the summed counts. The base count is either the successes, in
 * which case the rate is failures / (successes + failures), or a completion count that already
 * includes the failures, in which case the rate is failures / completions.
 */
public class FailureRateMerger implements MetricMerger {

	public FailureRateMerger(MetricDefinition base, MetricDefinition failures) {
		_base = base;
		_failures = failures;
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		Number base = MergeUtil.sum(samples, set_def.findDefinitionIndex(_base));
		Number failures = MergeUtil.sum(samples, set_def.findDefinitionIndex(_failures));
		if (base == null && failures == null)
			return null;
		double f = failures == null ? 0 : failures.doubleValue();
		double total = base == null ? 0 : base.doubleValue();
		if (PredefinedMetricDefinition.SUCCESSES.equals(_base))
			total += f;
		if (total <= 0)
			return null;
		return (float) (f / total);
	}

	private final MetricDefinition _base;
	private final MetricDefinition _failures;

	private static final long serialVersionUID = 1L;
}
