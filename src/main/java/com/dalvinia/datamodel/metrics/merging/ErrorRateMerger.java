/*
 * Derives an error rate for merged samples by summing three count metrics over them and dividing,
 * rather than combining already computed rates; the helper metrics are looked up in the set
 * definition on each merge.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.List;

/**
 * Recomputes the error rate from the summed counts: errors / (pages succeeded + pages failed).
 */
public class ErrorRateMerger implements MetricMerger {

	public ErrorRateMerger(MetricDefinition errors, MetricDefinition succeeded, MetricDefinition failed) {
		_errors = errors;
		_succeeded = succeeded;
		_failed = failed;
	}

	@Override
	public Object merge(MetricDefinition def, MetricSetDefinition set_def, List<ISample> samples) {
		Number errors = MergeUtil.sum(samples, set_def.findDefinitionIndex(_errors));
		Number succeeded = MergeUtil.sum(samples, set_def.findDefinitionIndex(_succeeded));
		Number failed = MergeUtil.sum(samples, set_def.findDefinitionIndex(_failed));
		if (errors == null)
			return null;
		// A missing succeeded or failed sum counts as 0; for example 3 errors over 8 succeeded and
		// 2 failed pages gives 3 / 10 = 0.3.
		double pages = (succeeded == null ? 0 : succeeded.doubleValue()) + (failed == null ? 0 : failed.doubleValue());
		// No pages means no rate, which also avoids dividing by zero.
		if (pages <= 0)
			return null;
		return (float) (errors.doubleValue() / pages);
	}

	private final MetricDefinition _errors;
	private final MetricDefinition _succeeded;
	private final MetricDefinition _failed;

	private static final long serialVersionUID = 1L;
}
