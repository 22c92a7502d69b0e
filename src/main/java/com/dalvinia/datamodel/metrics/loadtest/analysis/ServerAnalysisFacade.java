/*
 * Adds to the per-set figures of one monitored server a view of its metrics merged by user level.
 * The view is built lazily from the user levels and result of the owning test analysis.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

/**
 * Analysis of the metrics of one monitored server.
 */
public class ServerAnalysisFacade extends MetricSetAnalysisFacade {

	public ServerAnalysisFacade(LoadtestAnalysisFacade test, ServerMetricDefinition def, IMetricSet set) {
		super(def, set);
		_test = test;
		_server_def = def;
	}

	public ServerMetricDefinition getServerDefinition() {
		return _server_def;
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	/** Whether any sample was collected from the server. */
	public boolean hasData() {
		return getNumberSamples() > 0;
	}

	/**
	 * Either getter triggers the merge, so whichever is called first does the work, and both then
	 * return the same pair.
	 */
	public MetricSetDefinition getUserlevelSetDefinition() {
		if (_userlevel_def == null)
			initUserLevelMetrics();
		return _userlevel_def;
	}

	public IMetricSet getUserlevelMetricSet() {
		if (_userlevel_set == null)
			initUserLevelMetrics();
		return _userlevel_set;
	}

	/**
	 * Both fields are filled together. The copied definition gets set id 0, as in
	 * LoadtestPartAnalysisFacade, and the merged set is built from this server's own samples.
	 */
	private void initUserLevelMetrics() {
		_userlevel_def = new MetricSetDefinition(0, _server_def);
		_userlevel_set = new UserLevelMergedMetricSetFactory(_test.getAnalysisUserLevels())
				.createMergedMetricSet(_userlevel_def, getMetricSet(), _test.getResult());
	}

	private final LoadtestAnalysisFacade _test;
	private final ServerMetricDefinition _server_def;
	private MetricSetDefinition _userlevel_def;
	private IMetricSet _userlevel_set;
}
