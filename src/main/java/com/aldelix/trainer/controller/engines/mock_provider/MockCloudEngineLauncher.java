/*
 * Creates the requested number of mock engines in one synchronous pass, with no cloud calls. Each
 * engine gets a RUNNING remote state, is allowed to accept connections, is registered with the
 * engine configuration manager and, when a monitor was given, is registered as a pending
 * connection. Validation never refuses; it only describes what would be launched. The testcase
 * type comes from the recipe provider when it names one, and HTTP otherwise.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * "Launches" mock engines: each is registered at once and reports RUNNING from the next poll, and then accepts a
 * connection to an in-process engine.
 */
class MockCloudEngineLauncher extends CloudEngineLauncher
{
	MockCloudEngineLauncher(MockCloudAccountConfiguration account, ICloudMachineLaunchRecipeProvider provider,
			int num_engines, CloudEngineConnectionMonitor monitor)
	{
		// The superclass keeps the count as _cloud_engine_count, which is read below.
		super(num_engines);
		_account = account;
		_provider = provider;
		_connection_monitor = monitor;
	}

	@Override
	public List<CloudEngineConfiguration> launchEngines(boolean fail_fast)
	{
		TestcaseType type = getTestcaseType();
		List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>(_cloud_engine_count);
		// A count of 3 creates three engines. A count of 0 or less returns an empty list.
		for(int i = 0; i < _cloud_engine_count; i++)
		{
			MockCloudEngineConfiguration engine = new MockCloudEngineConfiguration(type, _account);
			// Set before registration, so the first poll of the group already sees a running
			// machine.
			engine.setRemoteState(MockEngineState.RUNNING);
			engine.setAllowConnect(true);
			EngineConfigurationManager.INSTANCE.addConfiguration(engine);
			// The monitor is optional; with null, the engines are only registered with the
			// manager.
			if(_connection_monitor != null)
				_connection_monitor.registerPendingCloudEngineConnection(engine);
			result.add(engine);
		}
		return result;
	}

	@Override
	public List<String> validateCanLaunchEngines(boolean fail_fast)
	{
		// The same single message whatever fail_fast is, so mock launches always validate.
		return Collections.singletonList("Validated: " + _cloud_engine_count + " mock engine(s) of type " + getTestcaseType());
	}

	/**
	 * @return The first testcase type the recipe provider expects, or HTTP.
	 */
	private TestcaseType getTestcaseType()
	{
		if(_provider != null)
		{
			Set<TestcaseType> types = _provider.getExpectedTestcaseTypes();
			// A null or empty set falls back to HTTP. With several types, the set's iteration
			// order decides which one is used.
			if(types != null && !types.isEmpty())
				return types.iterator().next();
		}
		return TestcaseType.HTTP;
	}

	private final MockCloudAccountConfiguration _account;
	private final ICloudMachineLaunchRecipeProvider _provider;
	private final CloudEngineConnectionMonitor _connection_monitor;
}
