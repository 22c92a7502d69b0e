package com.dalvinia.servers;

/**
 * Disables server monitor configurations whose results could not be collected, once the test is over.
 */
final class FailedConfigurationTerminator
{
	private FailedConfigurationTerminator()
	{
	}

	/**
	 * Disables the configuration when the running test completes, or now if none runs.
	 */
	static void terminateWhenTestComplete(ServerMonitorConfiguration config)
	{
		ServerMonitorConfigurationManager manager = config.getManager();
		if(manager == null)
			return;
		manager.getMonitorManager().terminateWhenTestComplete(config);
	}
}
