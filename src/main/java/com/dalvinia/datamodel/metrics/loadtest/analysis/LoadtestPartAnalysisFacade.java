package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

/**
 * Analysis of one part of a load test (a profile entry, a page or step, a transaction), whose
 * metrics can also be seen merged by user level, as for the whole test.
 */
public abstract class LoadtestPartAnalysisFacade extends MetricSetAnalysisFacade {

	protected LoadtestPartAnalysisFacade(MetricSetDefinition def, IMetricSet set) {
		super(def, set);
	}

	public abstract LoadtestAnalysisFacade getTestAnalysis();

	public MetricSetDefinition getUserLevelMetricSetDefinition() {
		if (_userlevel_def == null)
			initUserLevelMetrics();
		return _userlevel_def;
	}

	public IMetricSet getUserLevelMetricSet() {
		if (_userlevel_set == null)
			initUserLevelMetrics();
		return _userlevel_set;
	}

	private void initUserLevelMetrics() {
		_userlevel_def = new MetricSetDefinition(0, getSetDefinition());
		_userlevel_set = new UserLevelMergedMetricSetFactory(getTestAnalysis().getAnalysisUserLevels())
				.createMergedMetricSet(_userlevel_def, getMetricSet(), getTestAnalysis().getResult());
	}

	private MetricSetDefinition _userlevel_def;
	private IMetricSet _userlevel_set;
}
