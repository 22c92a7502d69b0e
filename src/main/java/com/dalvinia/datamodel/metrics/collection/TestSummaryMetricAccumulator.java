package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accumulates test-wide summary Metrics.
 *
 */
public class TestSummaryMetricAccumulator implements MetricAccumulator
	{
	/**
	 * Constructs the TestSummaryMetricAccumulator based on a vu configuration.
	 * 
	 * @param config - vu config
	 * @param context - replay context which controls error recording
	 */
    public TestSummaryMetricAccumulator(VUConfigurationData config, ReplayContext context)
        {
        this._config_data = config;
        this._set_def = config.getTestDescription().getTestDefinitions();
        
        // initialize error recording limits
        LoadProfile profile = config.getLoadProfile();
        // These limits come from the load profile, and the error counts are compared against them
        // after each error.
        this._max_errors_to_record = profile.getMaxRecordedErrors();
        this._max_error_pages_to_record = profile.getMaxRecordedErrorPages();
        this._max_warnings_to_record = profile.getMaxRecordedWarnings();
        this._context = context;
        
        // initialize metric column index lookup table
        for(int i=0; i<this._metric_index.length; i++) this._metric_index[i] = -1; // signifies unassigned value
        // Slots keep -1 unless assigned here, and only the slots assigned here are read by this
        // class.
        this._metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME); 
        this._metric_index[PredefinedMetricDefinition.TYPE_HITS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.HITS); 
        this._metric_index[PredefinedMetricDefinition.TYPE_HITS_SEC] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        this._metric_index[PredefinedMetricDefinition.TYPE_TOTAL_USERS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        this._metric_index[PredefinedMetricDefinition.TYPE_INCOMING_BANDWIDTH] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT);
        this._metric_index[PredefinedMetricDefinition.TYPE_OUTGOING_BANDWIDTH] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN); 
        this._metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC] = 
                this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
        this._metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC] = 
                this._set_def.findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
        this._metric_index[PredefinedMetricDefinition.TYPE_CASES_PER_MIN] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN); 
        this._metric_index[PredefinedMetricDefinition.TYPE_PAGES_PER_SEC] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC); 
        this._metric_index[PredefinedMetricDefinition.TYPE_TOTAL_PAGES_FAILED] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED); 
        this._metric_index[PredefinedMetricDefinition.TYPE_ERROR_LIST] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        this._metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        this._metric_index[PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);
        this._metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS); 
        this._metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR); 
        this._metric_index[PredefinedMetricDefinition.TYPE_TOTAL_ERRORS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS);
        this._metric_index[PredefinedMetricDefinition.TYPE_ERRORS] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
        this._metric_index[PredefinedMetricDefinition.TYPE_ERROR_RATE] = this._set_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_RATE);
        
        // time page wait times
        this._average_page_wait_calc = new AverageWaitTimeCalculator(
                                                this._set_def,
                                                PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME, 
                                                PredefinedMetricDefinition.BUSY_PAGE_USERS);
                        
        // page duration
        this._page_duration_calc = LongSampleCalculator.createCalculator(this._set_def,
                                                                         PredefinedMetricDefinition.MIN_PAGE_DUR, // minimum 
                                                                         PredefinedMetricDefinition.AVG_PAGE_DUR, // average
                                                                         PredefinedMetricDefinition.MAX_PAGE_DUR, // maximum
                                                                         PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION); // standard deviation
        this._page_success_fail_calc = new SuccessFailCompletionCalculator(this._set_def,
                                                                           PredefinedMetricDefinition.PAGES_COMPLETED, // interval total completions
                                                                           PredefinedMetricDefinition.TOTAL_PAGES_COMPLETED, // overall total completions
                                                                           PredefinedMetricDefinition.PAGES_SUCCEEDED, // interval successes
                                                                           PredefinedMetricDefinition.PAGES_FAILED, // interval failures
                                                                           PredefinedMetricDefinition.TOTAL_PAGES_FAILED, // overall total failures
                                                                           PredefinedMetricDefinition.PAGE_FAILURE_RATE); // interval failure rate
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
     * Sets the performance monitor so that poll information can be retrieved.
     *  
     * @param monitor - SystemPerformanceMonitor
     */
    public void setPerformanceMonitor(SystemPerformanceMonitor monitor)
        {
        this._monitor = monitor;
        } // setPerformanceMonitor
    
    /**
     * Increments the number of users currently in the test.
     * Intended for use when a user starts testing.
     */
    public synchronized void userStarted()
        {
        // Forwarding happens while this lock is held, so locks are always taken parent first, then
        // child.
        this._users++;
        if(this._child != null)
            {
            this._child.userStarted();
            }
        } // user started
    
    /**
     * Decrements the number of users currently in the test.
     * Intended for use when a user stops testing.
     */
    public synchronized void userStopped()
        {
            // The count is clamped at zero, so an unmatched stop cannot make it negative.
            if(this._users > 0) this._users--;
        if(this._child != null) this._child.userStopped();
        } // user stopped
    
    /**
     * Performs all translation and notification necessary when a resource completes
     * @param url
     */
    synchronized public void finishTransaction(UrlState url, TransactionTerminationState termination)
        {
        // Every finished transaction counts as a hit, abandoned or not. _hits covers one interval,
        // while _total_hits is never reset.
        this._hits++;
        this._total_hits++;
        // CAN attempts count only transactions that were not abandoned and that ran the CAN
        // transaction. A CAN duration is recorded only for complete hits, and only when the
        // AVG_CAN_DUR calculator exists.
        if((termination != TransactionTerminationState.ABANDONED) && url.isCANTransactionExecuted())
            {
            this._can_attempts++;
            if(url.isCompleteHit() && (this._can_duration_calc != null ))
                {
                this._can_duration_calc.record(url.getCANDuration());
                }
            }
        if(this._child != null) { this._child.finishTransaction(url, termination); }
        } // finishTransaction
    
    /**
     * Invoked to notify this that a transaction was abandoned.
     */
    synchronized public void abandonedTransaction()
        {
        this._abandoned_transactions++;
        if(this._child != null) this._child.abandonedTransaction();
        } // abandonedTransaction
    
    /**
     * Performs finish page functionality -- and calls to child's finishPage(4) if necessary
     * 
     * @param pg_start_NT - Nanosecond time of page start
     * @param pg_stop_NT - Nanosecond time of page stop
     */
    synchronized public void finishPage(long pg_start_NT, long pg_stop_NT, boolean success, boolean complete)
        {
        // Wait time counts every finished page, but duration is recorded only for complete pages.
        this._average_page_wait_calc.resourceFinishedAt(pg_start_NT, pg_stop_NT);
        this._page_success_fail_calc.record(complete, success);
        if(complete) 
            { 
            this._page_duration_calc.recordDurationMs(pg_start_NT, pg_stop_NT);

            }
        if(this._child != null) { this._child.finishPage(pg_start_NT, pg_stop_NT, success, complete); }
        } // finishPage(4)
    /**
     * Performs start page functionality -- and calls to child's startPage(1) if necessary
     * 
     * @param pg_start_NT - Nanosecond time of page start
     */
    synchronized public void startPage(long pg_start_NT)
        {
        this._average_page_wait_calc.resourceStartedAt(pg_start_NT);
        if(this._child != null) { this._child.startPage(pg_start_NT); }
        } // startPage
    
    /**
     * Performs the functionality needed when a testcase completes.
     */
    synchronized public void finishTestcase()
        {
        this._testcases++;
        if(this._child != null) { this._child.finishTestcase(); }
        } // finishTestcase
    
    /**
     * Record error detail
     * @param error - Error that just happened.
     */
    synchronized public void recordError(com.aldelix.util.Error error)
        {
        // Warnings and errors are counted separately, and each is checked against its own limit in
        // updateErrorSaving.
        if(error.isWarningOnly()) this._warning_count++;
        else
            {
            // errors per sec - increment error count
            this._error_count++;
            this._period_error_count++;
            }
        
        // determine if error identifies a page failure
        if(error instanceof PlaybackError)
            {
            PlaybackError playback_error = (PlaybackError)error;
            // A playback error that carries detailed page information counts toward the error-page
            // limit.
            if(playback_error.hasDetailedPageInformation()) this._error_page_count++;
            }
        
        // The child is told before any saving decision, so it counts the error even when this
        // instance has no context.
        if(this._child != null) { this._child.recordError(error); }
        
        if(this._context == null) return;
                
        // This uses the saving flags as they stood before this error. updateErrorSaving below
        // changes them only for later errors.
        if(this._context.isErrorSavingEnabled())
            {
            if(!error.isWarningOnly() || this._context.isWarningSavingEnabled())
                {
                // add error to errors to record
                this.addErrorObject(error);
                }
            }
        if(!this._context.isErrorPageSavingEnabled())
            {
            // remove associated data so original page can be be garbage collected
            if(error instanceof PlaybackError) ((PlaybackError)error).clearDetailedPageInformation();
            }
        
        updateErrorSaving();
        } // recordError
    
    private void updateErrorSaving()
        {
        // Each kind of saving stays on while its count is under its limit. With a limit of 100
        // errors, error saving turns off once the 100th error has been counted.
        this._context.setErrorPageSavingEnabled(this._error_page_count < this._max_error_pages_to_record);            
        this._context.setErrorSavingEnabled(this._error_count < this._max_errors_to_record);
        this._context.setWarningSavingEnabled(this._warning_count < this._max_warnings_to_record);        
        } // updateErrorSaving
    
    /**
     * Adds the specified error object to the errors to be published with the next sample.
     * @param error - com.aldelix.util.Error object to add
     */
    private void addErrorObject(com.aldelix.util.Error error)
        {
        this._errors.add(error);
        } // addErrorObject
    
    /**
     * Performs error recording as necessary.
     */
    public synchronized void recordStepCompletion(com.aldelix.util.Error error) 
        {
        if(error != null)
            { // some sort of error occurred
            // The child records this error in its own recordStepCompletion below.
            TestSummaryMetricAccumulator child = this._child;
            this._child = null;
            try { recordError(error); }
            finally { this._child = child; }
            }
        // Every step completion counts as one completed page, and it counts as successful only
        // when no error was given.
        this._page_success_fail_calc.record(true, error == null); // true denotes completion success / failure
        if(this._child != null) { this._child.recordStepCompletion(error); }
        } // recordStepCompletion(1)
    
    /** {@inheritDoc} */
    @Override
    synchronized public SampleIdWrapper extractSample(long time)
        {
        // Time is in milliseconds, and the 0.001 s floor keeps every rate finite when time has not
        // advanced. For example, 5000 ms since the last sample with 250 hits gives 250/5.0 = 50
        // hits per second. Before the first sample _last_sample_time is 0, so the first period
        // runs from zero to time.
        double period_secs = Math.max((time-this._last_sample_time)/1000.0, 0.001);
        ISample sample = new Sample(this._set_def.getNumberDefinitions());
        sample.setMetric(this._metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], time);

        //publish the hit data
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_HITS], this._total_hits);
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_HITS_SEC], (float)(this._hits/period_secs));
        this._hits = 0;

        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_TOTAL_USERS], this._users);

        // publish the error queue if not empty
        if(this._errors.size() > 0) 
            { 
            sample.setMetric(this._metric_index[PredefinedMetricDefinition.TYPE_ERROR_LIST], this._errors);
            // A new list replaces the old one instead of clearing it, because the old list now
            // belongs to the published sample.
            this._errors = new ArrayList<com.aldelix.util.Error>();
            }
        
        //publish error count
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_TOTAL_ERRORS], this._error_count);
        //publish errors in this period
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_ERRORS], this._period_error_count);
        // This is read before _page_success_fail_calc is reset below. The error rate is errors
        // this period per page completed this period, so 3 errors over 60 pages gives 0.05.
        // Nothing is published when no page completed, which keeps the division away from zero.
        long pages_this_period = this._page_success_fail_calc.getCompletions(); 
        if(pages_this_period > 0)
            {
            float error_rate = (float)this._period_error_count / pages_this_period;
            sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_ERROR_RATE], error_rate);
            }
        this._period_error_count = 0; // reset counter for interval

        //publish the bandwidth
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_INCOMING_BANDWIDTH], Math.round(this._bytes_received.getAndSet(0)/period_secs));
        // getAndSet(0) reads and clears each byte counter in one atomic step. Bytes that the
        // BandwidthListener adds without this lock are therefore never lost between the read and
        // the reset. For example, 1000000 bytes over 4 s is published as 250000.
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_OUTGOING_BANDWIDTH], Math.round(this._bytes_written.getAndSet(0)/period_secs));
        
        // poll bandwidth from monitor if one is set
        if(this._monitor != null)
            {
            // A monitor failure is logged and only the two polled metrics are skipped. The sample
            // is still returned.
            try 
                { 
                sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC], 
                                         (long)lookupLastValue(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC));
                sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC], 
                                         (long)lookupLastValue(PredefinedCounterDescriptor.NET_BYTES_TX_PERSEC));
                }
            catch(PerformanceMonitorException e)
                {
                Debug.log.out("TestSummaryMetricAccumulator.extractSample() - unable to monitor bandwidth", e);
                }
                
            }
        
        //publish testcases per minute
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_CASES_PER_MIN], (float)(this._testcases*60.0/period_secs));
        // This is reset only after the per-minute rate above has used it. For example, 10
        // testcases in 30 s were published as 10*60/30 = 20 per minute.
        this._testcases = 0;

        //publish total pages per second
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_PAGES_PER_SEC], (float)(this._page_success_fail_calc.getCompletions()/period_secs));
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED], this._abandoned_transactions);
        this._abandoned_transactions = 0;

        // fill sample with page metrics
        this._page_duration_calc.extractAndReset(sample);
        // This must follow every read of page completions above, because it resets the interval
        // counts they use.
        this._page_success_fail_calc.extractAndReset(sample);
        this._average_page_wait_calc.extract(sample);
        
        // CAN attempt information
        sample.setOptionalMetric(this._metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS], this._can_attempts);
        this._can_attempts = 0;
        if(this._can_duration_calc != null)
            {
            this._can_duration_calc.extractAndReset(sample);
            }
        
        // prepare for the next sample
        this._last_sample_time = time;
        return new SampleIdWrapper(sample, this._set_def.getSetId()); 
        } // extractSample
    
    /**
     * Polls the performance monitor for the last sample if a monitor exists.
     * 
     * @param counter - monitor counter
     * @return int value or -1 if no data
     * @throws PerformanceMonitorException
     */
    protected int lookupLastValue(CounterDescriptor counter) 
            throws PerformanceMonitorException
        {
        Number value = null;
        if(this._monitor != null) 
            {
            value = this._monitor.getLastValueFromCounter(counter);
            // After each read a refresh is requested, so the next poll can see a newer value.
            this._monitor.requestCounterUpdateIn(ISystemPerformanceMonitor.SUGGESTED_POST_READ_REFRESH_LATENCY);
            }
        // -1 means there is no monitor or no value, and intValue drops any fraction.
        int ivalue = -1;
        if(value != null) ivalue = value.intValue();
        return ivalue;
        } // lookupLastValue
    
    /**
     * Returns the VUConfiguration data object this instance was constructed with.
     * @return VUConfigurationData
     */
    public VUConfigurationData getConfiguration(){ return this._config_data; }
    
    /**
     * Returns the number of users currently using the resources managed by this instance.
     * @return integer number of users
     */
    public int getUsers() { return this._users; }
    
    // aggregation weakening concept employed in this class
    /** {@inheritDoc} */
    @Override
    public MetricAccumulator getChild()
        {
        return this._child;
        }
    
    /** {@inheritDoc} */
    @Override
    public synchronized void setChild(MetricAccumulator child)
        {
        if(child == null) 
            {
            // Detaching also stops bandwidth forwarding to the old child.
            this._child = null;
            this._bandwidth.setChild(null);
            }
        else if(!(child instanceof TestSummaryMetricAccumulator)) throw new IllegalArgumentException("child must be instanceof TestSummaryMetricAccumulator, not a "+child.getClass().getName());
        else
            {
            this._child = (TestSummaryMetricAccumulator)child;
            // The child takes over the cumulative hits, users, error counts and page calculator
            // state, so its figures continue from this instance's values. Hits, testcases and
            // abandoned transactions since the last sample are not copied.
            this._child._total_hits = this._total_hits;
            this._child._users = this._users;
            this._child._error_count = this._error_count;
            this._child._period_error_count = this._period_error_count;
            this._child._average_page_wait_calc.copyStateFrom(this._average_page_wait_calc);
            this._child._page_success_fail_calc.copyStateFrom(this._page_success_fail_calc);
            // Bytes reported through this instance's listener from now on also feed the child's
            // counters.
            this._bandwidth.setChild(this._child.getBandwidthListener());
            this._child._test_start_time = this._test_start_time;
            }
        } // setChild
    
    /** {@inheritDoc} */
    @Override
    public void setTestStartTime(long time)
        {
        this._test_start_time = time;
        } // setTestStartTime
    
    /**
     * Creates an empty sample for the specified result.
     * 
     * @param result - LoadtestResult instance, if null this will fail
     * @return ISample zeroed out metrics based on this TestSummaryMetricAccumulator
     */
    public static ISample createEmptySample(LoadtestResult result)
        {
        // A fresh accumulator has every count at zero, so the sample holds zeroed metrics with the
        // elapsed time set to the result's start time.
        return new TestSummaryMetricAccumulator(new VUConfigurationData(result), new ReplayContext()).extractSample(result.getStartTime()).getSample();
        } // createEmptySample
    
    /**
     * Retrieves the BandwidthListener which feeds the bandwidth counters of this instance
     *
     * @return BandwidthListener of this instance
     */
    public BandwidthListener getBandwidthListener() { return this._bandwidth; }
    
    // instance variables
    private int _hits = 0;
    private int _total_hits = 0;
    private int _abandoned_transactions = 0;
    private int _users = 0;  // number of users currently executing code corresponding to this instance
    
    // bandwidth data
    private final AtomicLong _bytes_received = new AtomicLong(0); // bytes received since last collection
    private final AtomicLong _bytes_written = new AtomicLong(0); // bytes sent since last collection
    private int _testcases = 0; // test cases completed since last sample
    private ArrayList<com.aldelix.util.Error> _errors = new ArrayList<com.aldelix.util.Error>(50);
    private long _error_count = 0;
    private long _period_error_count = 0;
    private long _error_page_count = 0;
    private long _warning_count = 0;
    private long _can_attempts = 0;
    private long _test_start_time = 0;
    private TestSummaryMetricAccumulator _child = null;
    private final AverageWaitTimeCalculator _average_page_wait_calc;
    private final LongSampleCalculator _page_duration_calc;
    private final SuccessFailCompletionCalculator _page_success_fail_calc;
    private final MinAveMaxCalculator _can_duration_calc;
    
    // configuration data
    private final VUConfigurationData _config_data;
    
    // metric set definition
    private final MetricSetDefinition _set_def;
    // metric to column index mapping - initialized for all possible metrics but only defined ones have valid index values
    private int _metric_index[] = new int[PredefinedMetricDefinition.METRIC_TYPE_MAX + 1]; 
    
    private int _max_errors_to_record;
    private int _max_error_pages_to_record;
    private int _max_warnings_to_record;
    
    // controls error recording
    private ReplayContext _context;
    /**
     * The listener shares the two atomic counters, so it adds bytes without taking this instance's
     * lock.
     */
    private final BandwidthListener _bandwidth = new BandwidthListener(this._bytes_received, this._bytes_written);
    private long _last_sample_time = 0;
    private SystemPerformanceMonitor _monitor = null;

    /**
     * Changes limiter on errors recorded of the test.
     * @param page_errors - max number of page errors to record
     * @param total_errors - maximum total errors recorded in this test
     */
    public synchronized void resetErrorLimiter(int page_errors, int total_errors)
        {
        this._max_errors_to_record = total_errors;
        this._max_error_pages_to_record = page_errors; 
        this._error_count = 0;
        this._error_page_count = 0;
        if(this._child != null) this._child.resetErrorLimiter(page_errors, total_errors);
        // Without a context, only the counts and limits change.
        if(this._context == null) return;
        // Saving is re-enabled at once instead of after the next error. The warning count and
        // warning saving are left unchanged.
        this._context.setErrorSavingEnabled(true); // set this right away
        this._context.setErrorPageSavingEnabled(true);
        } // resetErrorLimiter
	}
