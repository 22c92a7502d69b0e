package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the monitors of the enabled server monitor configurations and takes them through load tests. While a test
 * runs the set of monitors is sealed: collection failures then do not disable configurations.
 */
public class ServerMonitorManager
{
	ServerMonitorManager(ServerMonitorConfigurationManager configuration_manager)
	{
		_configuration_manager = configuration_manager;
	}

	/**
	 * Starts a monitor: describes its metrics in the live service and starts its collection. During a test the
	 * monitor is also prepared for it.
	 */
	void enable(ServerMonitor monitor)
	{
		ServerTestManager stm;
		synchronized(this)
		{
			if(_monitors.contains(monitor))
				return;
			_monitors.add(monitor);
			monitor._manager = this;
			stm = _test_manager;
		}
		monitor.updateMetricDefinitions(getActiveService());
		if(stm != null)
		{
			monitor.prepareForTest(stm);
			monitor.pauseSampleCollection(stm.getPauseController());
			if(stm.isStarted())
				monitor.startTest();
		}
		else
			monitor.resumeSampleCollection();
	}

	/**
	 * Stops a monitor.
	 */
	void disable(ServerMonitor monitor)
	{
		synchronized(this)
		{
			if(!_monitors.remove(monitor))
				return;
		}
		monitor.disable();
	}

	/**
	 * @return The running monitors.
	 */
	synchronized List<ServerMonitor> getMonitors()
	{
		return new ArrayList<ServerMonitor>(_monitors);
	}

	/**
	 * Prepares the running monitors for the controller's test; monitors started later are prepared as they start.
	 *
	 * @return The manager of the test's server monitoring.
	 */
	ServerTestManager startPreparation(LoadtestController controller)
	{
		ServerTestManager stm = new ServerTestManager(this, controller);
		List<ServerMonitor> monitors;
		synchronized(this)
		{
			if(_test_manager != null)
				throw new IllegalStateException("Server monitoring is already prepared for a test");
			_test_manager = stm;
			monitors = new ArrayList<ServerMonitor>(_monitors);
		}
		LiveMetricService service = getActiveService();
		// The definitions come first: preparing the test tells the server their set ID.
		for(ServerMonitor monitor : monitors)
		{
			monitor.updateMetricDefinitions(service);
			monitor.prepareForTest(stm);
			monitor.pauseSampleCollection(stm.getPauseController());
		}
		return stm;
	}

	/**
	 * Ends the test of the manager: disables the configurations that failed during it and releases the
	 * background operation of the test's controller.
	 */
	void testCompleted(ServerTestManager stm)
	{
		List<ServerMonitorConfiguration> failed;
		synchronized(this)
		{
			if(_test_manager != stm)
				return;
			_test_manager = null;
			failed = new ArrayList<ServerMonitorConfiguration>(_to_terminate);
			_to_terminate.clear();
		}
		for(ServerMonitorConfiguration config : failed)
			config.forceDisabled();
		_configuration_manager.loadtestDataCollectionCompleted(stm.getController());
	}

	/**
	 * Disables the configuration when the running test completes, or now if none runs.
	 */
	void terminateWhenTestComplete(ServerMonitorConfiguration config)
	{
		synchronized(this)
		{
			if(_test_manager != null)
			{
				_to_terminate.add(config);
				return;
			}
		}
		Debug.log.out("ServerMonitorManager - disabling failed server monitor " + config.getHost());
		config.forceDisabled();
	}

	/**
	 * @return The live service whose test the monitors describe their metrics in.
	 */
	public LiveMetricService getActiveService()
	{
		return LiveMetricService.getActiveInstance();
	}

	/**
	 * @return The group of the monitors' threads.
	 */
	public ThreadGroup getThreadGroup()
	{
		return _configuration_manager.getThreadGroup();
	}

	/**
	 * @return The manager of the running test, or null.
	 */
	public synchronized ServerTestManager getTestManager()
	{
		return _test_manager;
	}

	/**
	 * @return True while a test runs, when the monitors must not change.
	 */
	public synchronized boolean isSealed()
	{
		return _test_manager != null;
	}

	/**
	 * @return The number of enabled configurations whose kind of monitoring needs a licence.
	 */
	public int serversRequiringLicense()
	{
		int count = 0;
		for(ServerMonitorConfiguration config : _configuration_manager.getConfigurations())
			if(config.isEnabled() && config.getServerMonitorType().requiresLicense())
				count++;
		return count;
	}

	private final ServerMonitorConfigurationManager _configuration_manager;
	private final List<ServerMonitor> _monitors = new ArrayList<ServerMonitor>();
	private final List<ServerMonitorConfiguration> _to_terminate = new ArrayList<ServerMonitorConfiguration>();
	private ServerTestManager _test_manager = null;
}
