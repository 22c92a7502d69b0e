/*
 * Collects page-level statistics for one page or step set during a test. startPage and finishPage
 * feed a wait-time calculator, a success/failure counter, duration and size calculators and an
 * optional duration-detail builder, all under the object's lock. Each of these events is then
 * forwarded to a chained child. extractSample writes the accumulated values into a sample keyed by
 * this set's id and resets them through extractAndReset. setChild seeds the child with copies of
 * the current calculator state so it continues from the same totals.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Utility for collections page metrics as a test runs.   This class is updated by calls to finishPage()
 * to collect page level data.   Periodically, extractSample() is called to collect statistics from updates
 * since the last call.
 */

public class PageMetricAccumulator implements MetricAccumulator {

	public PageMetricAccumulator(PageStepMetricSetDefinition set_def) {
		_set_def = set_def;
		// Each metric type missing from the definition keeps -1 as its column index.
		Arrays.fill(_metric_index, -1);
		_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
		_metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
		_metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		_metric_index[PredefinedMetricDefinition.TYPE_FAILURES] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
		_metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
		_metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
		_metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
        _metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        // The detail builder exists only when the definition has a duration-detail column; a null
        // builder turns off the detail code in finishPage and extractSample.
        if (_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] >= 0)
            _duration_detail_builder = new DurationDetailBuilder();

		_duration_calc = LongSampleCalculator.createCalculator(_set_def, PredefinedMetricDefinition.MIN_DUR, PredefinedMetricDefinition.AVG_DUR,
				PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
		// Size tracking applies only to full page sets; for other step sets _size_calc stays null,
		// so size and average speed are never produced.
		if (_set_def instanceof PageMetricSetDefinition) {
			_size_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.SIZE_AVG, null, PredefinedMetricDefinition.SIZE_TOTAL);
		} else {
			_size_calc = null;
		}
		_wait_calc = new AverageWaitTimeCalculator(_set_def);
		_success_fail_calc = new SuccessFailCompletionCalculator(_set_def, PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.TOTAL_COMPLETIONS,
				PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.FAILURES, null, PredefinedMetricDefinition.FAILURE_RATE);
     	if (_debug)
			Debug.log.out("PageMetricAccumulator - setId=" + set_def.getSetId() + ", completions_index=" + _metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] +
					", total_completions_index=" + _metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS]);
	}
    /**
     * If this is never called, the start time stays 0 and detail offsets equal raw
     * System.currentTimeMillis() values.
     */
    public void setTestStartTime(long time) {
        /* Used to compute the DurationDetail metric.   Offsets are measured with System.currentTimeMillis()
         * relative to this start time rather than with the interval timer.
         */
        _test_start_time = time;
    }

	/**
	 * Records the start of a page.
	 */
	public synchronized void startPage(long start_time_NT) {
		// Wait-time tracking sees every page start, and the child receives the same start.
		_wait_calc.resourceStartedAt(start_time_NT);
		if (_child != null)
			_child.startPage(start_time_NT);
	}

	/**
	 * Records aggregated page completion data.
	 * @param pg_start_NT page start time
     * @param pg_stop_NT page end time
	 * @param bytes aggregated bytes fetched.
	 * @param success true if page was fetched without error, false otherwise.
	 * @param complete true if the resource was completely downloaded,  false if the download was interrupted.
	 */
	public synchronized void finishPage(long pg_start_NT, long pg_stop_NT, long bytes, boolean success, boolean complete) {
    	if (_debug) {
			Debug.log.out("PageMetricAccumulator.finishPage() - setId=" + _set_def.getSetId() + ", complete=" + complete + ", success=" + success  + ", duration=" + ((pg_stop_NT-pg_start_NT)/1000000) + "ms");
		}
		// Wait time and the success/failure counts are recorded for every page, including
		// interrupted ones.
		_wait_calc.resourceFinishedAt(pg_start_NT, pg_stop_NT);
        _success_fail_calc.record(complete, success);
		if (complete) {     // only record timing data if the page was completely downloaded
			// Duration, size and detail are recorded only for complete pages, so partial downloads
			// do not skew timing or size statistics.
			_duration_calc.recordDurationMs(pg_start_NT, pg_stop_NT);
			if (_size_calc != null)
				_size_calc.record(bytes);
            // The offset is wall-clock time since the test start, and the duration is converted
            // from nanoseconds. For example, a stop minus start of 250,000,000 ns records 250 ms.
            if (_duration_detail_builder != null)
                _duration_detail_builder.addDuration(System.currentTimeMillis()-_test_start_time, TimeUnit.NANOSECONDS.toMillis(pg_stop_NT-pg_start_NT));

		}
		if (_child != null)
			_child.finishPage(pg_start_NT, pg_stop_NT, bytes, success, complete);
	}

	public synchronized SampleIdWrapper extractSample(long time) {
		ISample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], time);

		_wait_calc.extract(sample);
		// Duration, size, speed and detail are written only when at least one page completed in
		// this interval; success and failure counts are always extracted.
		if (_success_fail_calc.getCompletions() > 0) {
			int speed_column = _metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED];
			if (speed_column >= 0 && _size_calc != null) {
				// Speed uses the running totals before extractAndReset is called on these
				// calculators below. For example, 500,000 bytes over 2,000 ms of recorded duration
				// gives 250,000 bytes per second. A zero duration total skips the column instead
				// of dividing by zero.
				long duration_total = _duration_calc.getTotalRecorded();
				if (duration_total > 0)
					sample.setMetric(speed_column, _size_calc.getTotalRecorded() * 1000 / duration_total);   /* bytes/second */
			}
			_duration_calc.extractAndReset(sample);
			if (_size_calc != null)
				_size_calc.extractAndReset(sample);
            if (_duration_detail_builder != null && _duration_detail_builder.getNumberDurations() > 0)
                sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL], _duration_detail_builder.buildMetric());
		}
		_success_fail_calc.extractAndReset(sample);

		return new SampleIdWrapper(sample, _set_def.getSetId());
	}

	public MetricAccumulator getChild() {
		return _child;
	}

	public synchronized void setChild(MetricAccumulator child) {
		// null unlinks the child; any type other than PageMetricAccumulator is rejected.
		if (child == null)
			_child = null;
		else if (child instanceof PageMetricAccumulator) {
			_child = (PageMetricAccumulator) child;
			// The child takes copies of this accumulator's current counts and timings, so its next
			// samples continue from the same state rather than from zero.
			_child._wait_calc.copyStateFrom(_wait_calc);
			if (_child._size_calc != null)
				_child._size_calc.copyStateFrom(_size_calc);
			_child._duration_calc.copyStateFrom(_duration_calc);
			_child._success_fail_calc.copyStateFrom(_success_fail_calc);
            if (_duration_detail_builder != null)
                _child._duration_detail_builder = new DurationDetailBuilder(_duration_detail_builder);
            // The child measures duration-detail offsets from the same test start time.
            _child._test_start_time = _test_start_time;
		} else
			throw new IllegalArgumentException("child must be instanceof PageMetricAccumulator, not a " + child.getClass().getName());

	}


	public PageStepMetricSetDefinition getSetDefinition() {
		return _set_def;
	}

    /**
     * null unless the set definition has a duration-detail column.
     */
    private DurationDetailBuilder _duration_detail_builder = null;

	private final MinAveMaxCalculator _duration_calc;
	private final MinAveMaxCalculator _size_calc;
	private final AverageWaitTimeCalculator _wait_calc;
	private final SuccessFailCompletionCalculator _success_fail_calc;
	private PageMetricAccumulator _child = null;
    private long _test_start_time = 0;
	private PageStepMetricSetDefinition _set_def;
	private int[] _metric_index = new int[PredefinedMetricDefinition.METRIC_TYPE_MAX + 1];
	/**
	 * Read once when the class loads, from the "PageMetricAccumulator.debug" debug property.
	 */
	private static boolean _debug =  DebugProperties.getDebugState("PageMetricAccumulator.debug");

}
