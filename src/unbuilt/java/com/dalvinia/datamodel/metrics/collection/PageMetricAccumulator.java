/*
 * Accumulates per-page timing, size and outcome statistics between samples and writes them as one
 * sample per extractSample call. startPage and finishPage take nanosecond timestamps. They feed a
 * wait-time calculator and a success/failure counter, and, for completed pages only, duration,
 * size and per-page detail records. Extraction writes each calculator's columns and resets them.
 * Page events and extraction are synchronized on the accumulator, and page events are forwarded to
 * an optional child, which setChild seeds with copies of this accumulator's calculator state so
 * the child continues the same running figures.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class PageMetricAccumulator implements MetricAccumulator {
    public PageMetricAccumulator(PageStepMetricSetDefinition set_def) {
        _set_def = set_def;

        Arrays.fill(_metric_index, -1);

        // Each slot receives the column position of one metric; the checks below treat a negative
        // entry as a column this definition does not carry.
        _metric_index[0] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

        _metric_index[127] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
        _metric_index[129] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
        _metric_index[128] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
        _metric_index[131] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);

        _metric_index[11] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
        _metric_index[12] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG);
        _metric_index[13] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);

        _metric_index[126] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);

        if (_metric_index[126] >= 0) {
            // The detail builder exists only when the set has a duration detail column, so later
            // code tests the builder for null instead of the column.
            _duration_detail_builder = new DurationDetailBuilder();
        }

        _duration_calc = LongSampleCalculator.createCalculator(_set_def, PredefinedMetricDefinition.MIN_DUR,
                PredefinedMetricDefinition.AVG_DUR, PredefinedMetricDefinition.MAX_DUR, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);

        // Only a full page set tracks sizes; other step definitions get a null size calculator,
        // and each use below checks for that.
        if (_set_def instanceof PageMetricSetDefinition) {
            _size_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.SIZE_AVG, null, PredefinedMetricDefinition.SIZE_TOTAL);
        } else {
            _size_calc = null;
        }

        _wait_calc = new AverageWaitTimeCalculator(_set_def);
        _success_fail_calc = new SuccessFailCompletionCalculator(_set_def, PredefinedMetricDefinition.COMPLETIONS, PredefinedMetricDefinition.TOTAL_COMPLETIONS, PredefinedMetricDefinition.SUCCESSES, PredefinedMetricDefinition.FAILURES, null, PredefinedMetricDefinition.FAILURE_RATE);
    }

    @Override
    public void setTestStartTime(long time) {
        _test_start_time = time;
    }

    public synchronized void startPage(long start_time_NT) {
        _wait_calc.resourceStartedAt(start_time_NT);

        if (_child != null) {
            _child.startPage(start_time_NT);
        }
    }

    public synchronized void finishPage(long pg_start_NT, long pg_stop_NT, long bytes, boolean success, boolean complete) {
        _wait_calc.resourceFinishedAt(pg_start_NT, pg_stop_NT);

        _success_fail_calc.record(complete, success);

        // Incomplete pages still count toward wait time and the success/failure tally but add no
        // duration, size or detail data.
        if (complete) {
            _duration_calc.recordDurationMs(pg_start_NT, pg_stop_NT);

            if (_size_calc != null) {
                _size_calc.record(bytes);
            }

            if (_duration_detail_builder != null) {
                // Each entry pairs the wall-clock milliseconds since the test start time with the
                // page duration converted from nanoseconds; a start of 1,000,000 and a stop of
                // 251,000,000 give 250 ms.
                _duration_detail_builder.addDuration(System.currentTimeMillis() - _test_start_time, TimeUnit.NANOSECONDS.toMillis(pg_stop_NT - pg_start_NT));
            }
        }
        
        // The child receives the identical event, so it accumulates alongside this one.
        if (_child != null) {
            _child.finishPage(pg_start_NT, pg_stop_NT, bytes, success, complete);
        }
    }

    /**
     * @param time the time the sample will be labeled with
     * @return a new ISample object according to the columns of this set
     */
    @Override
    public synchronized SampleIdWrapper extractSample(long time) {
        ISample sample = new Sample(_set_def.getNumberDefinitions());

        sample.setMetric(_metric_index[0], time);

        _wait_calc.extract(sample);

        // Speed, duration, size and detail columns are written only when at least one page
        // completed since the last extraction; otherwise they are left unset.
        if (_success_fail_calc.getCompletions() > 0) {
            int speed_column = _metric_index[13];
            if (speed_column >= 0 && _size_calc != null) {
                // Speed is read before the extractAndReset calls below clear these totals; 500,000
                // bytes over 2,000 ms of total duration gives 500,000 * 1000 / 2,000 = 250,000 per
                // second with integer division, and a zero duration total skips the column.
                long duration_total = _duration_calc.getTotalRecorded();
                if (duration_total > 0) {
                    sample.setMetric(speed_column, _size_calc.getTotalRecorded() * 1000 / duration_total);
                }
            }

            _duration_calc.extractAndReset(sample);
            if (_size_calc != null) {
                _size_calc.extractAndReset(sample);
            }
            if (_duration_detail_builder != null && _duration_detail_builder.getNumberDurations() > 0) {
                sample.setMetric(_metric_index[126], _duration_detail_builder.buildMetric());
            }
        }

        // Runs last because the completion count checked above comes from this calculator and
        // would be cleared by its reset.
        _success_fail_calc.extractAndReset(sample);
        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    @Override
    public MetricAccumulator getChild() {
        return _child;
    }

    @Override
    public void setChild(MetricAccumulator child) {
        if (child == null) {
            _child = null;
        } else if (child instanceof PageMetricAccumulator) {
            _child = (PageMetricAccumulator) child;
            // The child starts from copies of this accumulator's running state: each calculator
            // copies its counterpart, the detail builder is duplicated through its copy
            // constructor, and the test start time carries over.
            _child._wait_calc.copyStateFrom(_wait_calc);
            if (_child._size_calc != null) {
                _child._size_calc.copyStateFrom(_size_calc);
            }
            _child._duration_calc.copyStateFrom(_duration_calc);
            _child._success_fail_calc.copyStateFrom(_success_fail_calc);
            if (_duration_detail_builder != null) {
                _child._duration_detail_builder = new DurationDetailBuilder(_duration_detail_builder);
            }
            _child._test_start_time = _test_start_time;
        } else {
            throw new IllegalArgumentException("child must be instanceof PageMetricAccumulator, not a " + child.getClass().getName());
        }
    }

    public PageStepMetricSetDefinition getSetDefinition() {
        return _set_def;
    }
    /**
     * Not final because setChild replaces a child's builder with a copy of its parent's.
     */
    private DurationDetailBuilder _duration_detail_builder = null;
    private final MinAveMaxCalculator _duration_calc;
    /**
     * Null unless the definition is a PageMetricSetDefinition.
     */
    private final MinAveMaxCalculator _size_calc;
    private final AverageWaitTimeCalculator _wait_calc;
    private final SuccessFailCompletionCalculator _success_fail_calc;
    private PageMetricAccumulator _child = null;
    private long _test_start_time = 0;

    private PageStepMetricSetDefinition _set_def;
    private int _metric_index[] = new int[156];
}
