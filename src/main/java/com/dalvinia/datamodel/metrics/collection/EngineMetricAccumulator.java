/*
 * Builds periodic engine-level samples for a load test. The constructor maps each engine metric
 * type to its column in the set definition, with -1 marking a column the definition lacks.
 * userStarted and userStopped keep a live user count under the object's lock. Byte counts arrive
 * through a BandwidthListener that shares this object's two atomic counters. extractSample reads
 * the engine's current statistics and converts the counted bytes into per-second rates for the
 * period since the previous call. setChild links a second accumulator that receives the same user
 * events and bandwidth, starting from this one's current user count.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility for collecting engine metrics as a test runs.
 */
public class EngineMetricAccumulator implements MetricAccumulator {
	public  EngineMetricAccumulator(EngineMetricSetDefinition set_def, LocalPlaybackEngine engine) {
		_set_def = set_def;
		_engine = engine;
		/** use -1 as an indicator that the column is not defined in _set_def */
		Arrays.fill(_metric_index, -1);
		_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_metric_index[PredefinedMetricDefinition.TYPE_CPU_PCT] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
		_metric_index[PredefinedMetricDefinition.TYPE_VM_MEMORY_PCT] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.VM_MEMORY_PCT);
		_metric_index[PredefinedMetricDefinition.TYPE_MEMORY_PCT] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT);
		_metric_index[PredefinedMetricDefinition.TYPE_DISK_PCT_IOTIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_USERS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_TOTAL_CAP] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_STATUS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_STATUS);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_INCOMING_BANDWIDTH] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_OUTGOING_BANDWIDTH] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
		_metric_index[PredefinedMetricDefinition.TYPE_CPU_STEAL_PCT] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_STEAL_PCT);
	}

	public synchronized void userStarted() {
		_users++;
		if (_child != null)
			_child.userStarted();
	}

	public synchronized void userStopped() {
		// The count is floored at 0, so a stop without a matching start cannot drive it negative.
		if (_users > 0)
			_users--;
		if (_child != null)
			_child.userStopped();
	}
	
	public SampleIdWrapper extractSample(long time) {
		// The interval runs from the previous sample, or from 0 on the first call. For example,
		// time 5000 and last 3000 give 2.0 s. If the clock has not advanced, the .001 floor keeps
		// the divisor positive.
		double period_secs = Math.max((time-_last_sample_time)/1000.0, .001);  // avoid division by 0.
		
		ISample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], time); 
		int users;
		// The count is read once under the lock, so the users column and the capacity column below
		// use the same value.
		synchronized (this) {
			users = _users;
		}
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_USERS], users);
		// Total capacity is the engine's remaining slots plus the slots already used by active
		// users.
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_TOTAL_CAP], _engine.getRemainingCapacity() + users);
		int load = _engine.getPercentageLoad();
		// A negative load or steal reading is left out of the sample rather than recorded.
		if (load >= 0)
			sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CPU_PCT], load);
		int steal = _engine.getCpuSteal();
		if (steal >= 0)
			sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CPU_STEAL_PCT], steal);
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_VM_MEMORY_PCT], LocalPlaybackEngine.getMemoryPercentage());
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_MEMORY_PCT], _engine.getOsMemoryUtilization());
		Integer disk_usage = _engine.getDiskUtilization();
		if (disk_usage != null)
			sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_DISK_PCT_IOTIME], disk_usage);
		
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_STATUS], _engine.getStatus());
		
		// getAndSet(0) reads and clears each counter in one atomic step, so bytes counted during
		// extraction fall into the next sample. For example, 4000 bytes over 2.0 s gives 2000 per
		// second.
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_INCOMING_BANDWIDTH], Math.round(_bytes_received.getAndSet(0)/period_secs));
		sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_OUTGOING_BANDWIDTH], Math.round(_bytes_written.getAndSet(0)/period_secs));
	
		// Updated only after the rates are computed, because those rates need the previous sample
		// time.
		_last_sample_time = time;
		
		return new SampleIdWrapper(sample, _set_def.getSetId());
	}
	
	public MetricAccumulator getChild() {
		return _child;
	}

	public synchronized void setChild(MetricAccumulator child) {
		// Only another engine accumulator or null is accepted, because the child must receive the
		// same user events and bandwidth link.
		if (child != null && !(child instanceof EngineMetricAccumulator))
			throw new IllegalArgumentException("child must be instanceof EngineMetricsAccumulator, not a " + child.getClass().getName());
		_child = (EngineMetricAccumulator) child;
		if (_child != null) {
			// The child starts from this accumulator's current user count, so later stops do not
			// take it below the true number of active users.
			_child._users = _users;
			// Bytes reported to this accumulator's listener are also passed to the child's
			// listener.
			_bandwidth.setChild(_child.getBandwidthListener());
		}
	}

	public void setTestStartTime(long time) {
		/* no-op, don't need this for engine metrics */
	}

	private final AtomicLong _bytes_received = new AtomicLong(0);
	private final AtomicLong _bytes_written = new AtomicLong(0);
	private long _last_sample_time = 0;
	/**
	 * Indexed by the PredefinedMetricDefinition TYPE_ constants; each entry holds a column
	 * position or -1.
	 */
	private int[] _metric_index = new int[PredefinedMetricDefinition.METRIC_TYPE_MAX + 1]; 
	private LocalPlaybackEngine _engine;
	private EngineMetricSetDefinition _set_def;
	private EngineMetricAccumulator _child = null;
	/**
	 * Field initializers run in textual order, so both counters already exist when the listener is
	 * built. Moving this field above them would pass nulls.
	 */
	private final BandwidthListener _bandwidth = new BandwidthListener(_bytes_received, _bytes_written);
	private int _users;

	/** Adds the <b>preferred</b> metric definitions to the specified engine set definition.
	 */
	public static void initializePreferredDefinitions(EngineMetricSetDefinition def) {
		// Adds the same eleven definitions that the constructor looks up, so an accumulator built
		// on this definition finds every engine column.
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

	public LocalPlaybackEngine getEngine() {
		return _engine;
	}

	public EngineMetricSetDefinition getSetDefinition() {
		return _set_def;
	}

	public BandwidthListener getBandwidthListener() {
		return _bandwidth;
	}

}
