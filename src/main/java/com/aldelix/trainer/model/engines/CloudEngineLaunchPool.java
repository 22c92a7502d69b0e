package com.aldelix.trainer.model.engines;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs engine launch requests in parallel, each on its own daemon thread, and lets a caller wait for all of them.
 */
class CloudEngineLaunchPool
{
	private static final long CANCELLATION_CHECK_MS = 500;

	ListenableFuture<List<EngineConfigurationResult>> startEngines(Callable<List<EngineConfigurationResult>> launch)
	{
		ListenableFuture<List<EngineConfigurationResult>> future = _executor.submit(launch);
		synchronized(_launches)
		{
			_launches.add(future);
		}
		return future;
	}

	/**
	 * Waits until every launch started so far has finished, successfully or not. The listener is told of each
	 * finished launch and asked for cancellation while waiting.
	 */
	void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException, CancelledOperationException
	{
		List<ListenableFuture<List<EngineConfigurationResult>>> launches;
		synchronized(_launches)
		{
			launches = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>(_launches);
		}
		for(ListenableFuture<List<EngineConfigurationResult>> launch : launches)
		{
			while(true)
			{
				if(listener != null)
					listener.checkForCancellation();
				try
				{
					launch.get(CANCELLATION_CHECK_MS, TimeUnit.MILLISECONDS);
					break;
				}
				catch(TimeoutException te)
				{
					// still running
				}
				catch(ExecutionException ee)
				{
					// The failure is reported through the launch's own future.
					break;
				}
			}
			if(listener != null)
				listener.stepCompleted();
		}
	}

	private final List<ListenableFuture<List<EngineConfigurationResult>>> _launches = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>();
	private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r ->
	{
		Thread t = new Thread(r, "Cloud engine launch");
		t.setDaemon(true);
		return t;
	}));
}
