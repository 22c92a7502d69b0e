package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;

import java.util.concurrent.Future;

/**
 * Connects engines that a user's assignment asked for, on the engine task threads.
 */
class EngineConnectionPool
{
	/**
	 * Enables the engine in the background; failures are logged.
	 *
	 * @param config     The engine.
	 * @param new_config True if the configuration is not yet known to the engine configuration manager, which
	 *                   then gets it first.
	 */
	Future<?> scheduleManualEngineConnection(final EngineConfiguration config, final boolean new_config)
	{
		final EngineConfigurationManager ecm = EngineConfigurationManager.INSTANCE;
		return ecm.submitEngineTask(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(new_config && !ecm.contains(config))
						ecm.addConfiguration(config);
					config.enable();
				}
				catch(Exception ex)
				{
					Debug.log.out("EngineConnectionPool - unable to enable engine " + config.getEngineName(), ex);
				}
			}
		});
	}

	CloudEngineConnectionMonitor getCloudConnectionMonitor()
	{
		return _cloud_connection_monitor;
	}

	private final CloudEngineConnectionMonitor _cloud_connection_monitor = new CloudEngineConnectionMonitor();
}
