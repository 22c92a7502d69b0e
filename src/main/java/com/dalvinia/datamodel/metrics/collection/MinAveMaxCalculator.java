package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.concurrent.TimeUnit;

/**
 * Collects recorded values of one interval and publishes their minimum, maximum, average, standard
 * deviation and total into the columns of the metrics given (a null metric, or one missing from
 * the set, is not published).
 */
public class MinAveMaxCalculator {

	public MinAveMaxCalculator(MetricSetDefinition set_def, MetricDefinition min, MetricDefinition max,
			MetricDefinition avg, MetricDefinition sdev, MetricDefinition total) {
		_min_index = indexOf(set_def, min);
		_max_index = indexOf(set_def, max);
		_avg_index = indexOf(set_def, avg);
		_sdev_index = indexOf(set_def, sdev);
		_total_index = indexOf(set_def, total);
	}

	private static int indexOf(MetricSetDefinition set_def, MetricDefinition def) {
		if (def == null)
			return -1;
		return set_def.findDefinitionIndex(def);
	}

	/** Records one value. */
	public void record(long value) {
		_count++;
		_total += value;
		_sum_of_squares += (double) value * value;
		if (value < _min)
			_min = value;
		if (value > _max)
			_max = value;
	}

	/** Records the duration between two nanosecond times, in milliseconds. */
	public void recordDurationMs(long start_NT, long stop_NT) {
		record(TimeUnit.NANOSECONDS.toMillis(stop_NT - start_NT));
	}

	/** Sum of the values recorded in this interval. */
	public long getTotalRecorded() {
		return _total;
	}

	/** Number of values recorded in this interval. */
	public long getCount() {
		return _count;
	}

	/**
	 * Writes the statistics of the interval into the sample and starts a new interval. Nothing is
	 * written when no value was recorded.
	 */
	public void extractAndReset(ISample sample) {
		if (_count > 0) {
			sample.setOptionalMetric(_min_index, _min);
			sample.setOptionalMetric(_max_index, _max);
			sample.setOptionalMetric(_avg_index, Math.round((double) _total / _count));
			if (_sdev_index >= 0) {
				double mean = (double) _total / _count;
				double variance = _sum_of_squares / _count - mean * mean;
				sample.setOptionalMetric(_sdev_index, Math.sqrt(Math.max(variance, 0)));
			}
			sample.setOptionalMetric(_total_index, _total);
		}
		reset();
	}

	/** Discards the values of the interval. */
	public void reset() {
		_count = 0;
		_total = 0;
		_sum_of_squares = 0;
		_min = Long.MAX_VALUE;
		_max = Long.MIN_VALUE;
	}

	/** Takes over the interval values collected so far by another calculator. */
	public void copyStateFrom(MinAveMaxCalculator other) {
		if (other == null)
			return;
		_count = other._count;
		_total = other._total;
		_sum_of_squares = other._sum_of_squares;
		_min = other._min;
		_max = other._max;
	}

	private final int _min_index;
	private final int _max_index;
	private final int _avg_index;
	private final int _sdev_index;
	private final int _total_index;

	private long _count = 0;
	private long _total = 0;
	private double _sum_of_squares = 0;
	private long _min = Long.MAX_VALUE;
	private long _max = Long.MIN_VALUE;
}
