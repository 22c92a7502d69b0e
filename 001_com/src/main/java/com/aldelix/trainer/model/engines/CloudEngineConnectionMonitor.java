package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of newly launched cloud engines until they are connected. The engines are enabled automatically once
 * their machines run (see CloudEngineStateManager); this monitor makes sure they are set to auto-enable and lets a
 * caller wait for them.
 */
public class CloudEngineConnectionMonitor
{
	private static final long POLL_INTERVAL_MS = 500;

	/**
	 * Watches the engine until it is enabled or has finished running.
	 */
	public void registerPendingCloudEngineConnection(CloudEngineConfiguration engine)
	{
		engine.setAutoEnable(true);
		synchronized(_pending)
		{
			_pending.add(engine);
		}
	}

	/**
	 * @return The watched engines that are neither enabled nor finished yet.
	 */
	public List<CloudEngineConfiguration> getPendingConnections()
	{
		List<CloudEngineConfiguration> pending = new ArrayList<CloudEngineConfiguration>();
		synchronized(_pending)
		{
			for(CloudEngineConfiguration engine : _pending)
				if(!engine.isEnabled() && !engine.isFinishedRunning())
					pending.add(engine);
		}
		return pending;
	}

	/**
	 * Waits until no watched engine is pending.
	 *
	 * @return True if every watched engine is enabled; false on timeout or if an engine finished without
	 *         connecting.
	 */
	public boolean awaitConnections(long timeout, TimeUnit unit) throws InterruptedException
	{
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while(!getPendingConnections().isEmpty())
		{
			if(System.nanoTime() - deadline >= 0)
				return false;
			Thread.sleep(POLL_INTERVAL_MS);
		}
		synchronized(_pending)
		{
			for(CloudEngineConfiguration engine : _pending)
				if(!engine.isEnabled())
					return false;
		}
		return true;
	}

	private final Set<CloudEngineConfiguration> _pending = new LinkedHashSet<CloudEngineConfiguration>();
}
