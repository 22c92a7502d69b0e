package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects all metrics of the virtual users of one test (or one replay): the test summary, each
 * profile entry, page, browser step and transaction, and the engine itself. The virtual users
 * report their events here, addressed by the set id of the definition they concern.
 */
public class VUMetricsAccumulator implements EngineSampleSource {

	/**
	 * @param config the test the users run
	 * @param context controls which errors are kept; may be null
	 * @param engine the engine that runs the users, or null (a replay has no engine metrics)
	 */
	public VUMetricsAccumulator(VUConfigurationData config, ReplayContext context, LocalPlaybackEngine engine) {
		_config = config;
		TestSummaryMetricDefinition summary_def = config.getTestDescription().getTestDefinitions();
		// the idle configuration of an engine (no test) has no load profile and no test summary
		_summary = config.getLoadProfile() == null ? null : new TestSummaryMetricAccumulator(config, context);
		if (_summary != null)
			_accumulators.put(summary_def.getSetId(), _summary);
		for (ProfileEntryMetricSetDefinition entry_def : summary_def.getProfileEntryDefinitions()) {
			_accumulators.put(entry_def.getSetId(), new ProfileEntryMetricAccumulator(entry_def));
			for (PageStepMetricSetDefinition page_def : entry_def.getPageStepMetricDefinitions()) {
				_accumulators.put(page_def.getSetId(), new PageMetricAccumulator(page_def));
				if (page_def instanceof PageMetricSetDefinition) {
					for (TransactionMetricSetDefinition txn_def : ((PageMetricSetDefinition) page_def).getTransactionDefinitions()) {
						// a transaction without metrics (collection disabled) gets no accumulator
						if (txn_def.getNumberDefinitions() > 0)
							_accumulators.put(txn_def.getSetId(), new TransactionMetricAccumulator(txn_def));
					}
				}
			}
		}
		EngineMetricAccumulator engine_accumulator = null;
		if (engine != null) {
			EngineMetricSetDefinition engine_def = config.getTestDescription().getEngineDefinitions();
			if (engine_def != null) {
				engine_accumulator = new EngineMetricAccumulator(engine_def, engine);
				_accumulators.put(engine_def.getSetId(), engine_accumulator);
			}
		}
		_engine = engine_accumulator;
	}

	public VUConfigurationData getConfiguration() {
		return _config;
	}

	public TestSummaryMetricAccumulator getTestSummaryAccumulator() {
		return _summary;
	}

	/** Returns the accumulator of the metric set with the id, or null. */
	public MetricAccumulator getAccumulator(int set_id) {
		return _accumulators.get(set_id);
	}

	/** Returns the ids of all metric sets collected. */
	public Collection<Integer> getSetIds() {
		return new ArrayList<Integer>(_accumulators.keySet());
	}

	/** Sets the wall clock time (ms) the test started at. */
	public void setStartTime(long start_time) {
		_start_time = start_time;
		for (MetricAccumulator accumulator : _accumulators.values())
			accumulator.setTestStartTime(start_time);
	}

	public long getStartTime() {
		return _start_time;
	}

	/** Milliseconds since the test started. */
	public long getElapsedTime() {
		return System.currentTimeMillis() - _start_time;
	}

	//**************************************************************************
	//* Users
	//**************************************************************************

	/** A user of the profile entry started. */
	public void userStarted(int entry_set_id) {
		_summary.userStarted();
		ProfileEntryMetricAccumulator entry = getEntry(entry_set_id);
		if (entry != null)
			entry.addUser();
		if (_engine != null)
			_engine.userStarted();
	}

	/** A user of the profile entry stopped. */
	public void userStopped(int entry_set_id) {
		_summary.userStopped();
		ProfileEntryMetricAccumulator entry = getEntry(entry_set_id);
		if (entry != null)
			entry.removeUser();
		if (_engine != null)
			_engine.userStopped();
	}

	//**************************************************************************
	//* Testcases, pages, steps and transactions
	//**************************************************************************

	/** A user starts a repeat of the testcase of the profile entry (nanosecond time). */
	public void startTestcase(int entry_set_id, long start_NT) {
		ProfileEntryMetricAccumulator entry = getEntry(entry_set_id);
		if (entry != null)
			entry.startTestcase(start_NT);
	}

	/** A user finished a repeat of the testcase of the profile entry. */
	public void finishTestcase(int entry_set_id, long start_NT, long stop_NT, long bytes, boolean success, boolean complete) {
		ProfileEntryMetricAccumulator entry = getEntry(entry_set_id);
		if (entry != null)
			entry.finishTestcase(start_NT, stop_NT, bytes, success, complete);
		_summary.finishTestcase();
	}

	/** A user starts a page (or browser step). */
	public void startPage(int page_set_id, long start_NT) {
		PageMetricAccumulator page = getPage(page_set_id);
		if (page != null)
			page.startPage(start_NT);
		_summary.startPage(start_NT);
	}

	/** A user finished a page (or browser step). */
	public void finishPage(int page_set_id, long start_NT, long stop_NT, long bytes, boolean success, boolean complete) {
		PageMetricAccumulator page = getPage(page_set_id);
		if (page != null)
			page.finishPage(start_NT, stop_NT, bytes, success, complete);
		_summary.finishPage(start_NT, stop_NT, success, complete);
	}

	/** A user starts a transaction. */
	public void startTransaction(int txn_set_id, long start_NT) {
		MetricAccumulator txn = _accumulators.get(txn_set_id);
		if (txn instanceof TransactionMetricAccumulator)
			((TransactionMetricAccumulator) txn).startTransaction(start_NT);
	}

	/** A transaction finished, completed or abandoned. */
	public void finishTransaction(int txn_set_id, UrlState url, TransactionTerminationState termination) {
		MetricAccumulator txn = _accumulators.get(txn_set_id);
		if (txn instanceof TransactionMetricAccumulator)
			((TransactionMetricAccumulator) txn).finishTransaction(url, termination);
		_summary.finishTransaction(url, termination);
		if (termination == TransactionTerminationState.ABANDONED)
			_summary.abandonedTransaction();
	}

	//**************************************************************************
	//* Errors
	//**************************************************************************

	/** Records an error with the test and tells the error listeners. */
	public void recordError(com.aldelix.util.Error error) {
		_summary.recordError(error);
		for (VUEventListener listener : _error_listeners) {
			try {
				listener.errorRecorded(error);
			} catch (RuntimeException e) {
				Debug.log.out("VUMetricsAccumulator.recordError() - listener failed", e);
			}
		}
	}

	public void addVUErrorListener(VUEventListener listener) {
		if (listener != null && !_error_listeners.contains(listener))
			_error_listeners.add(listener);
	}

	public void removeVUErrorListener(VUEventListener listener) {
		_error_listeners.remove(listener);
	}

	//**************************************************************************
	//* Bandwidth
	//**************************************************************************

	/** Counts bytes received over the network. */
	public void bytesRead(long bytes) {
		_summary.getBandwidthListener().bytesRead(bytes);
		if (_engine != null)
			_engine.getBandwidthListener().bytesRead(bytes);
	}

	/** Counts bytes sent over the network. */
	public void bytesWritten(long bytes) {
		_summary.getBandwidthListener().bytesWritten(bytes);
		if (_engine != null)
			_engine.getBandwidthListener().bytesWritten(bytes);
	}

	/** Counts the traffic of a new server connection of a user. */
	public void registerNewConnection(ChannelConnectionHandler handler) {
		if (handler instanceof ServerConnectionHandler)
			((ServerConnectionHandler) handler).addChannelIOListener(new BandwidthChannelListener(this));
	}

	//**************************************************************************
	//* Sampling
	//**************************************************************************

	@Override
	public EngineSampleList extractSamples(long time) {
		EngineSampleList samples = new EngineSampleList(_source_id, time);
		for (MetricAccumulator accumulator : _accumulators.values())
			samples.add(accumulator.extractSample(time));
		return samples;
	}

	List<MetricAccumulator> getAccumulators() {
		return new ArrayList<MetricAccumulator>(_accumulators.values());
	}

	private ProfileEntryMetricAccumulator getEntry(int set_id) {
		MetricAccumulator accumulator = _accumulators.get(set_id);
		return accumulator instanceof ProfileEntryMetricAccumulator ? (ProfileEntryMetricAccumulator) accumulator : null;
	}

	private PageMetricAccumulator getPage(int set_id) {
		MetricAccumulator accumulator = _accumulators.get(set_id);
		return accumulator instanceof PageMetricAccumulator ? (PageMetricAccumulator) accumulator : null;
	}

	private final VUConfigurationData _config;
	private final TestSummaryMetricAccumulator _summary;
	private final EngineMetricAccumulator _engine;
	private final Map<Integer, MetricAccumulator> _accumulators = new LinkedHashMap<Integer, MetricAccumulator>();
	private final List<VUEventListener> _error_listeners = new CopyOnWriteArrayList<VUEventListener>();
	private final String _source_id = UUID.randomUUID().toString();
	private volatile long _start_time = System.currentTimeMillis();
}
