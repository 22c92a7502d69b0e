package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;

import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Takes the server monitors through one load test: they are held while the test is prepared, started together
 * with it, and stopped at its end, when their test data is collected.
 */
public class ServerTestManager implements Finishable
{
	private static final long READY_POLL_MS = 100;

	ServerTestManager(ServerMonitorManager manager, LoadtestController controller)
	{
		_manager = manager;
		_controller = controller;
		_thread_controller = new ThreadGroupController(manager.getThreadGroup(), "Server test data collectors");
		_thread_factory = new SimpleThreadFactory();
		_thread_factory.setThreadGroup(_thread_controller._threads);
		_thread_factory.setDaemon(Boolean.TRUE);
	}

	/**
	 * Waits until every monitor is ready for the test, or the delay has passed.
	 */
	public void finishPreparation(Duration max_delay) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + max_delay.toMilliSeconds();
		while(System.currentTimeMillis() < deadline)
		{
			boolean ready = true;
			for(ServerMonitor monitor : _manager.getMonitors())
				if(!monitor.isReadyToStartTest())
				{
					ready = false;
					break;
				}
			if(ready)
				return;
			Thread.sleep(READY_POLL_MS);
		}
		Debug.log.out("ServerTestManager - not every server monitor was ready when the test started");
	}

	/**
	 * Starts the test on every monitor and lets their collection go on.
	 */
	public void start()
	{
		synchronized(this)
		{
			_started = true;
		}
		for(ServerMonitor monitor : _manager.getMonitors())
			monitor.startTest();
		_pause_controller.release();
	}

	/**
	 * Stops the test on every monitor and waits for their test data.
	 *
	 * @return True if all test data arrived in time.
	 */
	@Override
	public boolean finish(long time, TimeUnit unit) throws InterruptedException
	{
		List<ServerMonitor> monitors = _manager.getMonitors();
		_pause_controller.release();
		for(ServerMonitor monitor : monitors)
			monitor.stopTest();
		try
		{
			return _thread_controller.stop(Math.max(10L, unit.toMillis(time)));
		}
		finally
		{
			_manager.testCompleted(this);
		}
	}

	synchronized boolean isStarted()
	{
		return _started;
	}

	LoadtestController getController()
	{
		return _controller;
	}

	/**
	 * @return The command holding the monitors' collection until the test starts.
	 */
	public MonitorPauseController getPauseController()
	{
		return _pause_controller;
	}

	/**
	 * @return The factory of the threads collecting the test's data.
	 */
	public ThreadFactory getThreadFactory()
	{
		return _thread_factory;
	}

	public ThreadGroupController getThreadGroupController()
	{
		return _thread_controller;
	}

	public LoadtestResult getTestResult()
	{
		return _controller.getTestResult();
	}

	private final ServerMonitorManager _manager;
	private final LoadtestController _controller;
	private final MonitorPauseController _pause_controller = new MonitorPauseController();
	private final ThreadGroupController _thread_controller;
	private final SimpleThreadFactory _thread_factory;
	private boolean _started = false;
}
