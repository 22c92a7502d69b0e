package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;

import java.util.Arrays;

/**
 * Accumulates Metrics specific to a ProfileEntry and protects data in order to be safe to use by multiple threads.
 * <P>A concept called "aggregation weakening" is employed here in which child may be set upon this. When this occurs,
 * each method is modified to also call the same method in the child. A similar thing happens with TestSummaryMetricAccumulator.
 *
 */
public class ProfileEntryMetricAccumulator implements MetricAccumulator
	{
    /**
     * Construct a ProfileEntryMetricAccumulator instance for the specified metric set definition.
     * 
     * @param set_def - Metric set definition this instance contains
     */
    public ProfileEntryMetricAccumulator(ProfileEntryMetricSetDefinition set_def)
        {
        this._set_def = set_def;
        // A negative index marks a metric that this set does not define, and the check on the TYPE_AVG_CAN_DUR
        // slot below relies on that.
        Arrays.fill(this._metric_index, -1);  // fill with invalid index values

        this._metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME); 
        this._metric_index[PredefinedMetricDefinition.TYPE_COMPLETIONS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
        this._metric_index[PredefinedMetricDefinition.TYPE_SUCCESSES] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
        this._metric_index[PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
        this._metric_index[PredefinedMetricDefinition.TYPE_USERS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.USERS); 
        this._metric_index[PredefinedMetricDefinition.TYPE_FAILURES] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
        this._metric_index[PredefinedMetricDefinition.TYPE_SIZE_TOTAL] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
        this._metric_index[PredefinedMetricDefinition.TYPE_SIZE_AVG] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_AVG); 
        this._metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_SPEED);
        this._metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] = 
                this._set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL); 
        this._metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS); 
        this._metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR); 
        this._duration_calc = LongSampleCalculator.createCalculator(this._set_def,
                        PredefinedMetricDefinition.MIN_DUR,
                        PredefinedMetricDefinition.AVG_DUR,
                        PredefinedMetricDefinition.MAX_DUR,
                        PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
        this._size_calc = new MinAveMaxCalculator(this._set_def,
                                                  null,
                                                  null,
                                                  PredefinedMetricDefinition.SIZE_AVG, // average size
                                                  null,
                                                  PredefinedMetricDefinition.SIZE_TOTAL // total
                                                 );
        this._wait_calc = new AverageWaitTimeCalculator(this._set_def);
        // Time transaction success/fail stats
        this._success_fail_calc = new SuccessFailCompletionCalculator(this._set_def,
                                                                      PredefinedMetricDefinition.COMPLETIONS, // interval total completions
                                                                      PredefinedMetricDefinition.TOTAL_COMPLETIONS,  // overall total completions
                                                                      PredefinedMetricDefinition.SUCCESSES, // interval successes
                                                                      PredefinedMetricDefinition.FAILURES, // interval failures
                                                                      null, // do not track total failures
                                                                      PredefinedMetricDefinition.FAILURE_RATE); // interval failure rate
        // The CAN duration calculator exists only when the set defines AVG_CAN_DUR, and every
        // later use checks it for null.
        if(this._metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] >= 0)
            {
            this._can_duration_calc = new MinAveMaxCalculator(this._set_def, null, null, 
                                                             PredefinedMetricDefinition.AVG_CAN_DUR, 
                                                             null, null);
            }
        else this._can_duration_calc = null;
        } // constructor

    /**
     * Increment the user count of this instance and the
     * user count of any child instance.
     * Thread-safe.
     */
    public synchronized void addUser()
        {
        this._users++;
        // Forwarding happens while this lock is held, so locks are always taken parent first, then
        // child.
        if(this._child != null) 
            { 
            this._child.addUser();
            }
        } // addUser
    
    /**
     * Decrement the user count of this instance and the
     * user count of any child instance.
     * Thread-safe.
     */
    public synchronized void removeUser()
        {
        this._users--;
        if(this._child != null) this._child.removeUser();
        }
    
    /**
     * Record the start time of the testcase being executed.
     * This should be called just before the first step in the testcase is executed.
     * 
     * @param bc_start_NT - benchmark nanosecond time
     */
    public synchronized void startTestcase(long bc_start_NT)
        {
        this._wait_calc.resourceStartedAt(bc_start_NT);
        if(this._child != null)
            {
            this._child.startTestcase(bc_start_NT);
            }
        } // startTestcase
    
    /**
     * Called when a test case finishes to update the metrics and call
     * the updates, if any, in child.
     */
    public synchronized void finishTestcase(long bc_start_NT, long bc_stop_NT, long bytes, boolean success, boolean complete)
        {
        // Wait time is recorded for every finished testcase, whether complete or not.
        this._wait_calc.resourceFinishedAt(bc_start_NT, bc_stop_NT);
            
        // update completions
        this._success_fail_calc.record(complete, success);
        
        // update record values - only if complete
        if(complete)
            {
            // Duration and size are recorded only for complete testcases, so incomplete ones do
            // not affect min, average, max or totals.
            this._duration_calc.recordDurationMs(bc_start_NT, bc_stop_NT);
            this._size_calc.record(bytes);
            }

        //update metrics of child
        if(this._child != null)
            this._child.finishTestcase(bc_start_NT, bc_stop_NT, bytes, success, complete);
        } // finishTestcase

    /**
     * Called when a page has finished. Page data is not accumulated by this class.
     * 
     * @param pg_start_NT - start time of the page
     * @param pg_stop_NT - stop time of the page
     * @param complete - true if page was completed
     */
    public void finishPage(long pg_start_NT, long pg_stop_NT, boolean complete)
        {
        } // finishPage
    
    /**
     * Create a metric sample corresponding to the current state of the Metrics.
     * Resets the snapshot values.
     * 
     * @param time - time of sample to use for Sample
     * 
     * @return SampleIdWrapper for this sample set
     */
    @Override
    synchronized public SampleIdWrapper extractSample(long time)
        {
        // The sample is sized to the set's definition count, so index into it only with column
        // numbers taken from _metric_index.
        ISample sample = new Sample(this._set_def.getNumberDefinitions());

        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], time);
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_USERS], _users);
        this._wait_calc.extract(sample);
        // size metrics only relevant when testcases have been completed
        if(this._success_fail_calc.getCompletions() > 0)
            {
            // Speed must be computed before the size and duration calculators are reset below,
            // because it reads their running totals. For example, 500000 bytes over durations
            // totalling 2000 ms gives 500000*1000/2000 = 250000 bytes per second.
            int speed_column = this._metric_index[PredefinedMetricDefinition.TYPE_AVG_SPEED];
            long durationms = this._duration_calc.getTotalRecorded();
            // This is skipped when AVG_SPEED has no column or no duration was recorded, which also
            // keeps the division away from zero.
            if((speed_column >= 0) && durationms > 0)
                {
                //speed is bytes per second
                sample.setMetric(speed_column, (this._size_calc.getTotalRecorded())*1000L/durationms);
                }
            // Size and duration are published and reset only in intervals with at least one
            // completion. Otherwise their values carry over into the next interval.
            this._size_calc.extractAndReset(sample);
            this._duration_calc.extractAndReset(sample);
            }
        // This must stay after the completions check above, which reads the count that this call
        // resets.
        this._success_fail_calc.extractAndReset(sample); // total completions, succeeds, and failure rate
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS], this._can_attempts);
        this._can_attempts = 0;
        if(this._can_duration_calc != null)
            {
            this._can_duration_calc.extractAndReset(sample);
            }
        
        return new SampleIdWrapper(sample, this._set_def.getSetId()); 
        } // extractSample
    
    // aggregation weakening concept employed in this class
    /** {@inheritDoc} */
    @Override
    public synchronized ProfileEntryMetricAccumulator getChild()
        {
        return this._child;
        }
    
    /** {@inheritDoc} */
    @Override
    public synchronized void setChild(MetricAccumulator child)
        {
        // Passing null detaches the child, and any other type is rejected.
        if(child == null) this._child = null;
        else if(!(child instanceof ProfileEntryMetricAccumulator)) 
          throw new IllegalArgumentException("child must be instanceof ProfileEntryMetricAccumulator, not a "+child.getClass().getName());
        else
            {
            this._child = (ProfileEntryMetricAccumulator)child;
            // The child takes over the user count and the calculator state, so its totals continue
            // from this instance's values instead of from zero. CAN attempts and CAN durations are
            // not copied, so they start fresh in the child.
            this._child._users = this._users; // current # of users
            this._child._size_calc.copyStateFrom(this._size_calc);
            this._child._wait_calc.copyStateFrom(this._wait_calc);
            this._child._duration_calc.copyStateFrom(this._duration_calc);
            this._child._success_fail_calc.copyStateFrom(this._success_fail_calc);
            this._child._test_start_time = this._test_start_time;
            }
        } // setChild
    
    /**
     * Sets the current user test start time
     * @param time - test start time
     */
    @Override
    public void setTestStartTime(long time)
        {
        this._test_start_time = time;
        } // setTestStartTime

    /**
     * Retrieve MetricSet definition for this instance.
     * 
     * @return MetricSet Definition
     */
    public ProfileEntryMetricSetDefinition getSetDefinition(){ return this._set_def; }

    // instance variables
    private int _users = 0;  // number of users currently executing code corresponding to this instance
    private final MinAveMaxCalculator _duration_calc;
    private final MinAveMaxCalculator _size_calc;
    private final AverageWaitTimeCalculator _wait_calc;
    private final SuccessFailCompletionCalculator _success_fail_calc;
    private final MinAveMaxCalculator _can_duration_calc;
    private ProfileEntryMetricAccumulator _child = null;
    private long _test_start_time = 0;
    private int _can_attempts = 0;
    
    // metric set definition
    private ProfileEntryMetricSetDefinition _set_def;
    // metric to column index mapping - initialized for all possible metrics but only defined ones have valid index values
    private int _metric_index[] = new int[PredefinedMetricDefinition.METRIC_TYPE_MAX + 1]; 
    }
