package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

/**
 * Sees that newly launched cloud engines get connected. The engines are enabled automatically once their machines
 * run (see CloudEngineStateManager); this monitor makes sure they are set to auto-enable.
 */
public class CloudEngineConnectionMonitor
{
	/**
	 * Makes the engine enable itself once its machine runs.
	 */
	public void registerPendingCloudEngineConnection(CloudEngineConfiguration engine)
	{
		engine.setAutoEnable(true);
	}
}
