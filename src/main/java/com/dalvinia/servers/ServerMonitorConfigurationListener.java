package com.dalvinia.servers;

/**
 * Hears about the server monitor configurations of the {@link ServerMonitorConfigurationManager}.
 */
public interface ServerMonitorConfigurationListener
{
	void configurationAdded(ServerMonitorConfiguration config);

	void configurationRemoved(ServerMonitorConfiguration config);

	/**
	 * The configuration was enabled or disabled.
	 */
	void configurationStateChanged(ServerMonitorConfiguration config);
}
