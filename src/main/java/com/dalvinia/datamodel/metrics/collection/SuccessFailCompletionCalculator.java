package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Counts completions, successes and failures.
 * <p>
 * Every recorded resource is a completion. A resource counts as a success when it completed without
 * error, and as a failure whenever it had an error. The failure rate of an interval is
 * failures / (successes + failures).
 */
public class SuccessFailCompletionCalculator {

	/**
	 * @param set_def the set the columns are looked up in
	 * @param completions interval completions
	 * @param total_completions completions since the start
	 * @param successes interval successes
	 * @param failures interval failures
	 * @param total_failures failures since the start, or null
	 * @param failure_rate interval failure rate
	 */
	public SuccessFailCompletionCalculator(MetricSetDefinition set_def, MetricDefinition completions,
			MetricDefinition total_completions, MetricDefinition successes, MetricDefinition failures,
			MetricDefinition total_failures, MetricDefinition failure_rate) {
		_completions_index = indexOf(set_def, completions);
		_total_completions_index = indexOf(set_def, total_completions);
		_successes_index = indexOf(set_def, successes);
		_failures_index = indexOf(set_def, failures);
		_total_failures_index = indexOf(set_def, total_failures);
		_rate_index = indexOf(set_def, failure_rate);
	}

	private static int indexOf(MetricSetDefinition set_def, MetricDefinition def) {
		if (def == null)
			return -1;
		return set_def.findDefinitionIndex(def);
	}

	/**
	 * Records one finished resource.
	 *
	 * @param complete whether it was completely downloaded or executed
	 * @param success whether it finished without error
	 */
	public void record(boolean complete, boolean success) {
		_completions++;
		_total_completions++;
		if (!success) {
			_failures++;
			_total_failures++;
		} else if (complete) {
			_successes++;
		}
	}

	/** Completions recorded in this interval. */
	public long getCompletions() {
		return _completions;
	}

	public long getTotalCompletions() {
		return _total_completions;
	}

	public long getTotalFailures() {
		return _total_failures;
	}

	/** Writes the counts and the failure rate into the sample and starts a new interval. */
	public void extractAndReset(ISample sample) {
		sample.setOptionalMetric(_completions_index, _completions);
		sample.setOptionalMetric(_total_completions_index, _total_completions);
		sample.setOptionalMetric(_successes_index, _successes);
		sample.setOptionalMetric(_failures_index, _failures);
		sample.setOptionalMetric(_total_failures_index, _total_failures);
		long finished = _successes + _failures;
		if (finished > 0)
			sample.setOptionalMetric(_rate_index, (float) _failures / finished);
		else
			sample.setOptionalMetric(_rate_index, 0.0f);
		_completions = 0;
		_successes = 0;
		_failures = 0;
	}

	/** Takes over the counts of another calculator. */
	public void copyStateFrom(SuccessFailCompletionCalculator other) {
		if (other == null)
			return;
		_completions = other._completions;
		_total_completions = other._total_completions;
		_successes = other._successes;
		_failures = other._failures;
		_total_failures = other._total_failures;
	}

	private final int _completions_index;
	private final int _total_completions_index;
	private final int _successes_index;
	private final int _failures_index;
	private final int _total_failures_index;
	private final int _rate_index;

	private long _completions = 0;
	private long _total_completions = 0;
	private long _successes = 0;
	private long _failures = 0;
	private long _total_failures = 0;
}
