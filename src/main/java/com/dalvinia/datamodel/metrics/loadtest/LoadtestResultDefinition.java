package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;

/**
 * The definition tree of a load test result: the test summary (with its profile entries, pages,
 * transactions and steps), the monitored servers and the load engines. It hands out the set ids of
 * all definitions in the tree.
 */
public class LoadtestResultDefinition implements Serializable {

	public LoadtestResultDefinition() {
		_test_summary = new TestSummaryMetricDefinition(getNextSetID());
		_servers = new AllServersMetricDefinition(getNextSetID());
		_engines = new AllEnginesMetricDefinition(getNextSetID());
	}

	public TestSummaryMetricDefinition getTestSummaryDefinition() {
		return _test_summary;
	}

	public AllServersMetricDefinition getServerDefinition() {
		return _servers;
	}

	public AllEnginesMetricDefinition getEngineDefinition() {
		return _engines;
	}

	/** Returns a set id not used yet in this result. */
	public synchronized int getNextSetID() {
		return _next_set_id++;
	}

	private int _next_set_id = 1;
	private final TestSummaryMetricDefinition _test_summary;
	private final AllServersMetricDefinition _servers;
	private final AllEnginesMetricDefinition _engines;

	private static final long serialVersionUID = 1L;
}
