package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.util.threads.GroupParkPoint;

import java.util.UUID;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches the live samples of one engine, on a thread of its own, into the live sets of the active live service.
 */
final class LiveDataCollector implements Runnable
{
	/**
	 * Pause after a failed fetch.
	 */
	private static final long ERROR_DELAY_MS = 2000;

	/**
	 * Pause when the engine has no samples to give.
	 */
	private static final long NO_SAMPLES_DELAY_MS = 250;

	LiveDataCollector(EngineMonitor monitor, ThreadFactory factory)
	{
		_monitor = monitor;
		_factory = factory;
	}

	/**
	 * Starts collecting, unless already collecting.
	 */
	synchronized void start()
	{
		if(_thread != null)
			return;
		Thread thread = _factory.newThread(this);
		thread.setName("Live data collector for " + _monitor.getConfiguration().getEngineName());
		_thread = thread;
		thread.start();
	}

	/**
	 * Stops collecting; the thread ends after its current fetch.
	 */
	synchronized void stop()
	{
		Thread thread = _thread;
		_thread = null;
		_park = null;
		if(thread != null)
			thread.interrupt();
	}

	synchronized boolean isRunning()
	{
		return _thread != null;
	}

	/**
	 * Makes the collector wait at the park point before its next fetch, until the park point is released. Used
	 * while the engine and the live service change to another test.
	 */
	synchronized void prepareForServiceChange(GroupParkPoint park)
	{
		_park = park;
	}

	private synchronized boolean isCurrent()
	{
		return _thread == Thread.currentThread();
	}

	private synchronized GroupParkPoint takePark()
	{
		GroupParkPoint park = _park;
		_park = null;
		return park;
	}

	@Override
	public void run()
	{
		while(isCurrent())
		{
			try
			{
				GroupParkPoint park = takePark();
				if(park != null)
					park.park();

				LiveMetricService service = LiveMetricService.getActiveInstance();
				UUID test_id = service.getTest().getTestId();
				iPlaybackEngine engine = _monitor.getEngine();
				EngineSampleList samples = engine.waitForNextLiveSamples(test_id);
				_failing = false;
				if(samples == null || samples.isEndMarker())
				{
					Thread.sleep(NO_SAMPLES_DELAY_MS);
					continue;
				}
				synchronized(MetricStorageService.getModificationLock())
				{
					// Samples that arrive after a switch of the live service belong to the old test.
					if(isCurrent() && service == LiveMetricService.getActiveInstance())
						samples.addSamplesToMetricSets(service.getLiveSetMap());
				}
			}
			catch(InterruptedException ie)
			{
				// stop() or a service change; the loop condition decides.
			}
			catch(Exception ex)
			{
				if(!isCurrent())
					break;
				// Only the first failure of a run of failures is logged.
				if(_monitor.reportError(ex) && !_failing)
					Debug.log.out("LiveDataCollector - unable to collect live data from " + _monitor.getConfiguration().getEngineName(), ex);
				_failing = true;
				try
				{
					Thread.sleep(ERROR_DELAY_MS);
				}
				catch(InterruptedException ie)
				{
					// stop(); the loop condition decides.
				}
			}
		}
	}

	private final EngineMonitor _monitor;
	private final ThreadFactory _factory;
	private Thread _thread = null;
	private GroupParkPoint _park = null;
	/**
	 * Touched only by the collecting thread.
	 */
	private boolean _failing = false;
}
