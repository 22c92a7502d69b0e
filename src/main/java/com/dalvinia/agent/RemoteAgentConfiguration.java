package com.dalvinia.agent;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * A configuration of something hosted by an agent application on another machine (a load engine, a server
 * monitoring agent).
 */
public interface RemoteAgentConfiguration
{
	/**
	 * @return The control interface of the agent application.
	 */
	IAgentApplication getApplicationControl() throws RemoteException, NotBoundException;
}
