package com.dalvinia.agent;

import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Reaches the server monitoring agent of a monitored host, which its agent application binds under
 * {@value #RMI_NAME} in the RMI registry of the configured port.
 */
public final class ServerMonitorAgent
{
	/**
	 * The name the agent is bound under.
	 */
	public static final String RMI_NAME = "ServerMonitorAgent";

	private ServerMonitorAgent()
	{
	}

	/**
	 * @return The agent of the configuration's host.
	 */
	public static IServerMonitorAgent getMonitorAgent(RemoteAgentServerMonitorConfiguration config) throws RemoteException, NotBoundException
	{
		Registry registry = LocateRegistry.getRegistry(config.getHost(), config.getPort());
		return (IServerMonitorAgent) registry.lookup(RMI_NAME);
	}
}
