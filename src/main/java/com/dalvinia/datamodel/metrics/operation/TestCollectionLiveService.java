package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Live metrics of a running load test. The live samples are kept apart from the test's recorded
 * samples, each live set holding a limited number of recent samples.
 */
public class TestCollectionLiveService extends LiveMetricService {

	public TestCollectionLiveService(LoadtestResult test) {
		_test = test;
		getLiveSetMap().prepareSets(test.getDefinition().getTestSummaryDefinition());
		getLiveSetMap().prepareSets(test.getDefinition().getServerDefinition());
		getLiveSetMap().prepareSets(test.getDefinition().getEngineDefinition());
	}

	@Override
	public LoadtestResult getTest() {
		return _test;
	}

	/**
	 * Limits the number of live samples kept for the definition's set and all nested sets; a limit
	 * of 0 keeps none.
	 */
	public void applySampleLimitRecursive(MetricSetDefinition def, int limit) {
		if (def == null)
			return;
		getLiveSetMap().prepareSets(def);
		IMetricSet set = getLiveSetMap().getSet(def.getSetId());
		if (set instanceof MetricSet)
			((MetricSet) set).setSampleLimit(limit);
		if (def instanceof CompositeMetricSetDefinition) {
			for (MetricSetDefinition sub : ((CompositeMetricSetDefinition) def).getSubsets())
				applySampleLimitRecursive(sub, limit);
		}
	}

	private final LoadtestResult _test;
}
