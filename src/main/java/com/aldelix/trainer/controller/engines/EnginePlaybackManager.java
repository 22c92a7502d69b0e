package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The enabled engines, in the order tests address them, and the test running on them. While no test runs, each
 * enabled engine has definitions in the configurable live service and sends live data for them; a test switches
 * the engines to the test's live service and back.
 */
public final class EnginePlaybackManager
{
	EnginePlaybackManager(EngineConfigurationManager config_manager)
	{
		_config_manager = config_manager;
		_thread_factory = new SimpleThreadFactory();
		_thread_factory.setThreadGroup(_threads);
		_thread_factory.setDaemon(Boolean.TRUE);
	}

	/**
	 * @return A copy of the monitors of the enabled engines, in engine index order.
	 */
	public synchronized List<EngineMonitor> getEngineList()
	{
		return new ArrayList<EngineMonitor>(_engines);
	}

	public synchronized int getNumberOfMonitors()
	{
		return _engines.size();
	}

	public synchronized boolean hasMonitors()
	{
		return !_engines.isEmpty();
	}

	/**
	 * @return The manager of the running test, or null.
	 */
	public synchronized EngineTestManager getTestManager()
	{
		return _test_manager;
	}

	public boolean isTesting()
	{
		return getTestManager() != null;
	}

	/**
	 * @return The result of the running test, or null.
	 */
	synchronized LoadtestResult getTestResult()
	{
		return _test_result;
	}

	/**
	 * Adds the monitor of a newly enabled engine: creates its definitions in the live service and sends the engine
	 * an idle configuration carrying them.
	 *
	 * @throws IllegalStateException While a test runs.
	 */
	void addMonitor(EngineMonitor monitor)
	{
		synchronized(this)
		{
			if(_test_manager != null)
				throw new IllegalStateException("Engines cannot be enabled while a load test is running");
			if(_engines.contains(monitor))
				return;
			_engines.add(monitor);
		}
		try
		{
			LiveMetricService service;
			synchronized(MetricStorageService.getModificationLock())
			{
				service = LiveMetricService.getActiveInstance();
				createLiveDefinitions(monitor, service);
			}
			sendIdleConfiguration(monitor, service);
		}
		catch(Exception ex)
		{
			Debug.log.out("EnginePlaybackManager - unable to configure engine " + monitor.getConfiguration().getEngineName() + " for live data", ex);
		}
	}

	/**
	 * Removes the monitor of a disabled engine. During a test the engine is only killed, so the engine indices of
	 * the test stay valid; it leaves the list when the test ends.
	 */
	void removeMonitor(EngineMonitor monitor)
	{
		synchronized(this)
		{
			if(!_engines.contains(monitor))
				return;
			if(_test_manager != null)
			{
				_killed.add(monitor);
				monitor.kill();
				return;
			}
			_engines.remove(monitor);
			_killed.remove(monitor);
		}
		monitor.destroy();
	}

	/**
	 * Prepares the enabled engines for a test: checks them (falling back to the local engine if none is fit), and
	 * switches them to the test's live service.
	 *
	 * @return The manager that runs the test on the engines.
	 * @throws IllegalStateException If a test is already running.
	 */
	public synchronized EngineTestManager prepareForTest(LoadtestResult result) throws Exception
	{
		if(_test_manager != null)
			throw new IllegalStateException("A load test is already running");

		EngineTestManager etm = new EngineTestManager(this, result.getName());
		etm.prepareEngines();

		synchronized(MetricStorageService.getModificationLock())
		{
			for(EngineMonitor monitor : _engines)
				monitor.destroy();
			TestCollectionLiveService service = new TestCollectionLiveService(result);
			LiveMetricService.setActiveInstance(service);
			for(EngineMonitor monitor : _engines)
				createLiveDefinitions(monitor, service);
		}

		_test_result = result;
		_test_manager = etm;
		// Cloud engine polling pauses while the test runs.
		_config_manager.getCloudEngineManager().resetUpdaterTasks();
		return etm;
	}

	/**
	 * Records an engine failure with the test and stops using the engine. It stays in the engine list, answering
	 * nothing, until the test ends.
	 */
	public void kill(EngineMonitor monitor, Exception ex, String reason, String test_name, long time)
	{
		String engine_name = monitor.getConfiguration().getEngineName();
		Debug.log.out("EnginePlaybackManager - engine " + engine_name + " failed in test " + test_name + " (" + reason + ")", ex);
		EngineError.storeErrorInTest(reason, engine_name, ex, null, time, SaveSchedulingPriority.DEEP_SAVE);
		synchronized(this)
		{
			_killed.add(monitor);
		}
		monitor.kill();
	}

	/**
	 * Switches the live engines back to a new configurable live service, as the test ends. The test keeps the
	 * engines' definitions.
	 */
	public void switchToConfigurableData()
	{
		List<EngineMonitor> engines;
		synchronized(this)
		{
			engines = new ArrayList<EngineMonitor>(_engines);
			engines.removeAll(_killed);
		}
		synchronized(MetricStorageService.getModificationLock())
		{
			for(EngineMonitor monitor : engines)
				monitor.destroy();
			ConfigurableLiveService service = ConfigurableLiveService.createConfigurableService();
			LiveMetricService.setActiveInstance(service);
			for(EngineMonitor monitor : engines)
				createLiveDefinitions(monitor, service);
		}
	}

	/**
	 * Ends the test of the manager: drops the engines that failed during it and resumes cloud engine polling.
	 */
	public void deactivateTestManager(EngineTestManager etm)
	{
		List<EngineMonitor> killed;
		synchronized(this)
		{
			if(_test_manager != etm)
				return;
			_test_manager = null;
			_test_result = null;
			killed = new ArrayList<EngineMonitor>(_killed);
			_engines.removeAll(killed);
			_killed.clear();
		}
		for(EngineMonitor monitor : killed)
			monitor.getConfiguration().disable();
		_config_manager.getCloudEngineManager().resetUpdaterTasks();
	}

	/**
	 * Called with the metric storage lock held.
	 */
	private static void createLiveDefinitions(EngineMonitor monitor, LiveMetricService service)
	{
		monitor.createDefinitions(service.getTest().getDefinition(), service instanceof ConfigurableLiveService);
		service.getLiveSetMap().prepareSets(monitor.getActiveEngineDefinitions());
	}

	/**
	 * Tells the engine to report live data for the monitor's definitions.
	 */
	private static void sendIdleConfiguration(EngineMonitor monitor, LiveMetricService service) throws Exception
	{
		iPlaybackEngine engine = monitor.getEngine();
		PreparedObjectSerializer<EngineConfigurationData> config = new TestConfigurationTransferrer(
				EngineConfigurationData.createIdleTestConfigurationData(service.getTest(), monitor.getActiveEngineDefinitions()));
		try
		{
			engine.setTestConfiguration(config);
		}
		finally
		{
			config.cleanupTemporaryFiles();
		}
		monitor.resetLiveEngineReference();
	}

	final EngineConfigurationManager _config_manager;
	final ThreadGroup _threads = new ThreadGroup("Engine Playback Threads");
	final SimpleThreadFactory _thread_factory;

	private final List<EngineMonitor> _engines = new ArrayList<EngineMonitor>();
	/**
	 * Monitors killed during the running test; they stay in _engines until it ends.
	 */
	private final Set<EngineMonitor> _killed = new HashSet<EngineMonitor>();
	private EngineTestManager _test_manager = null;
	private LoadtestResult _test_result = null;
}
