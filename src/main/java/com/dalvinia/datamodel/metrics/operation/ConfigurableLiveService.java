package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;

/**
 * Live metrics while no test is running: a result without a load profile whose definitions (the
 * engines and servers being watched) can be changed at any time.
 */
public class ConfigurableLiveService extends LiveMetricService {

	protected ConfigurableLiveService(LoadtestResult test) {
		_test = test;
		getLiveSetMap().prepareSets(test.getDefinition().getTestSummaryDefinition());
		getLiveSetMap().prepareSets(test.getDefinition().getServerDefinition());
		getLiveSetMap().prepareSets(test.getDefinition().getEngineDefinition());
	}

	/** Creates a service around a new, empty result. */
	public static ConfigurableLiveService createConfigurableService() {
		LoadtestResult result = new LoadtestResult(new LoadtestResultDefinition(), null, null);
		result.setName("live");
		return new ConfigurableLiveService(result);
	}

	@Override
	public LoadtestResult getTest() {
		return _test;
	}

	private final LoadtestResult _test;
}
