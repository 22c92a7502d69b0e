package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.WrappedSampleSaveEvent;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * Starts the test on one engine and then, on the same thread, moves the engine's test samples into the test
 * result until the engine reports the end of its samples.
 */
final class TestDataCollector implements Runnable
{
	TestDataCollector(final EngineMonitor monitor, EngineTestManager manager, ThreadFactory factory)
	{
		_monitor = monitor;
		_manager = manager;
		_factory = factory;
		_startup = new FutureTask<Void>(() ->
		{
			monitor.getEngine().start();
			return null;
		});
		_startup_task = _startup;
	}

	/**
	 * Starts the engine's test on a new thread; {@link #_startup_task} completes once the engine has started.
	 */
	void start()
	{
		Thread thread = _factory.newThread(this);
		thread.setName("Test data collector for " + _monitor.getConfiguration().getEngineName());
		thread.start();
	}

	@Override
	public void run()
	{
		_startup.run();
		if(!isStarted())
			return;

		LoadtestResult result = _manager.getPlaybackManager().getTestResult();
		if(result == null)
			return;
		MetricSetMap target = result.getMetricSetMap();
		String engine_name = _monitor.getConfiguration().getEngineName();
		while(true)
		{
			List<EngineSampleList> batches;
			try
			{
				iPlaybackEngine engine = _monitor.getEngine();
				batches = engine.waitForNextTestSamples();
			}
			catch(InterruptedException ie)
			{
				Debug.log.out("TestDataCollector - interrupted while collecting from " + engine_name);
				return;
			}
			catch(Exception ex)
			{
				Debug.log.out("TestDataCollector - test data of " + engine_name + " lost", ex);
				_monitor.reportError(ex);
				return;
			}
			// Null means the engine has sent all samples of the test.
			if(batches == null)
				return;
			for(EngineSampleList batch : batches)
			{
				if(batch.isEndMarker())
					return;
				for(SampleIdWrapper sample : batch.getSamples())
					MetricStorageService.schedule(new WrappedSampleSaveEvent(SaveSchedulingPriority.DEEP_SAVE, sample, target));
			}
		}
	}

	private boolean isStarted()
	{
		try
		{
			_startup.get();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Completes when the engine has started the test; fails with the engine's failure.
	 */
	final Future<?> _startup_task;
	final EngineMonitor _monitor;

	private final FutureTask<Void> _startup;
	private final EngineTestManager _manager;
	private final ThreadFactory _factory;
}
