/*
 * Turns the state of one playback engine into metric samples. The constructor maps fixed slots of
 * _metric_index to column positions in the set definition. Each extractSample call then reads
 * engine readings, the tracked user count and the byte counters into a new sample tagged with the
 * set id. User start and stop events and bytes received or written arrive between samples; the
 * byte counters are shared with the BandwidthListener and cleared on each extraction, so bandwidth
 * covers only the interval since the previous sample. Once a child accumulator is attached, user
 * events are also forwarded to it and this listener is linked to the child's listener.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class EngineMetricAccumulator implements MetricAccumulator {
    /**
     * Number of users currently running; userStopped never takes it below zero, and setChild
     * copies it into a newly attached child.
     */
    private int _users;

    /**
     * @param set_def the definition of the metric columns to fill
     * @param engine the target engine to sample
     */
    public EngineMetricAccumulator(EngineMetricSetDefinition set_def, LocalPlaybackEngine engine) {
        _set_def = set_def;
        _engine = engine;

        // Slots not assigned below stay -1; only the eleven numbered slots are filled, each with
        // the column that findDefinitionIndex reports for its metric.
        Arrays.fill(_metric_index, -1);

        _metric_index[0] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[20] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
        _metric_index[155] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.VM_MEMORY_PCT);
        _metric_index[21] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT);
        _metric_index[33] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        _metric_index[22] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
        _metric_index[23] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
        _metric_index[50] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_STATUS);
        _metric_index[144] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
        _metric_index[145] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
        _metric_index[143] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT);
    }

    public synchronized void userStarted() {
        ++_users;
        if (_child != null)
            _child.userStarted();
    }

    public synchronized void userStopped() {
        if (_users > 0)
            --_users;
        if (_child != null)
            _child.userStopped();
    }

    @Override
    public SampleIdWrapper extractSample(long time) {
        // Interval since the previous extraction in seconds, clamped to at least 0.001 so the rate
        // division below never divides by zero or a negative; before any sample _last_sample_time
        // is 0, so the first interval is time / 1000.
        double period_secs = Math.max((time - _last_sample_time) / 1000.0, 0.001);

        ISample sample = new Sample(_set_def.getNumberDefinitions());

        sample.setOptionalMetric(_metric_index[0], time);
        sample.setOptionalMetric(_metric_index[22], _users);
        // For example, 80 remaining slots with 20 users writes a total of 100.
        sample.setOptionalMetric(_metric_index[23], _engine.getRemainingCapacity() + _users);  // to represent total capacity, add the users that are using up the capacity with the remaining capacity.
        int load = _engine.getPercentageLoad();
        // Negative load readings are left out of the sample rather than written; steal below is
        // handled the same way, and a null disk reading is skipped.
        if (load >= 0) {
            sample.setOptionalMetric(_metric_index[20], load);
        }
        int steal = _engine.getCpuSteal();
        if (steal >= 0) {
            sample.setOptionalMetric(_metric_index[143], steal);
        }
        sample.setOptionalMetric(_metric_index[155], LocalPlaybackEngine.getMemoryPercentage());
        sample.setOptionalMetric(_metric_index[21], _engine.getOsMemoryUtilization());

        Integer disk_usage = _engine.getDiskUtilization();
        if (disk_usage != null) {
            sample.setOptionalMetric(_metric_index[33], disk_usage);
        }
        sample.setOptionalMetric(_metric_index[50], _engine.getStatus());
        // getAndSet(0) reads and clears each counter atomically, so bytes added during sampling
        // count toward the next interval; for example 5,000,000 bytes over a 10,000 ms interval
        // gives 5,000,000 / 10 = 500,000 per second.
        sample.setOptionalMetric(_metric_index[144], Math.round(_bytes_received.getAndSet(0) / period_secs));
        sample.setOptionalMetric(_metric_index[145], Math.round(_bytes_written.getAndSet(0) / period_secs));

        // Updated only after both rates are computed, because they divide by the interval measured
        // from the previous value.
        _last_sample_time = time;

        return new SampleIdWrapper(sample, _set_def.getSetId());
    }

    @Override
    public MetricAccumulator getChild() {
        return _child;
    }

    @Override
    public synchronized void setChild(MetricAccumulator child) {
        // Only another EngineMetricAccumulator or null is accepted.
        if (child != null && !(child instanceof EngineMetricAccumulator))
            throw new IllegalArgumentException("child must be instanceof EngineMetricsAccumulator, not a " + child.getClass().getName());

        _child = (EngineMetricAccumulator) child;

        if (_child != null) {
            // The new child starts from this accumulator's current user count, and this bandwidth
            // listener is linked to the child's listener.
            _child._users = _users;
            _bandwidth.setChild(_child.getBandwidthListener());
        }
    }

    /**
     * Does nothing: engine samples carry the absolute time passed to extractSample.
     */
    @Override
    public void setTestStartTime(long time) {
    }

    /**
     * Initializes the definition with the preferred definition collection for
     * engine metric collection.
     *
     * @param def the definition to initialize
     */
    public static void initializePreferredDefinitions(EngineMetricSetDefinition def) {
        // Adds the same eleven metrics that the constructor looks up, so each slot it fills can
        // resolve to a column.
        def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_STATUS);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_USERS);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
        def.addDefinition(PredefinedMetricDefinition.CPU_PCT);
        def.addDefinition(PredefinedMetricDefinition.VM_MEMORY_PCT);
        def.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
        def.addDefinition(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
        def.addDefinition(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
        def.addDefinition(PredefinedMetricDefinition.CPU_STEAL_PCT);
    }

    /*
     * public accessors
     */
    public LocalPlaybackEngine getEngine() {
        return _engine;
    }

    public EngineMetricSetDefinition getSetDefinition() {
        return _set_def;
    }

    public BandwidthListener getBandwidthListener() {
        return _bandwidth;
    }

    /**
     * Byte totals since the last extraction, shared with _bandwidth, which is built from these two
     * counters below.
     */
    private final AtomicLong _bytes_received = new AtomicLong(0);
    private final AtomicLong _bytes_written = new AtomicLong(0);
    private long _last_sample_time = 0;

    /**
     * Indexed by fixed slot numbers rather than by column; 156 entries cover the highest slot
     * used, 155.
     */
    private int _metric_index[] = new int[156];
    private LocalPlaybackEngine _engine;
    private EngineMetricSetDefinition _set_def;
    private EngineMetricAccumulator _child = null;
    private final BandwidthListener _bandwidth = new BandwidthListener(_bytes_received, _bytes_written);
}
