package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of newly launched cloud engines until they are connected. The engines are enabled automatically once
 * their machines run (see CloudEngineStateManager); this monitor makes sure they are set to auto-enable and tells
 * which are still pending.
 */
public class CloudEngineConnectionMonitor
{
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
	 * @return The watched engines that are neither enabled nor finished yet; the others are no longer watched.
	 */
	public List<CloudEngineConfiguration> getPendingConnections()
	{
		synchronized(_pending)
		{
			for(Iterator<CloudEngineConfiguration> it = _pending.iterator(); it.hasNext();)
			{
				CloudEngineConfiguration engine = it.next();
				if(engine.isEnabled() || engine.isFinishedRunning())
					it.remove();
			}
			return new ArrayList<CloudEngineConfiguration>(_pending);
		}
	}

	private final Set<CloudEngineConfiguration> _pending = new LinkedHashSet<CloudEngineConfiguration>();
}
