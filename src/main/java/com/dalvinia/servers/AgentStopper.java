package com.dalvinia.servers;

import com.aldelix.util.Debug;

/**
 * Tells a monitoring agent that the test has stopped, so it ends the test's samples.
 */
class AgentStopper implements Runnable
{
	AgentStopper(RemoteAgentServerMonitor monitor)
	{
		_monitor = monitor;
	}

	@Override
	public void run()
	{
		try
		{
			_monitor.getAgent().stopTest();
		}
		catch(Exception ex)
		{
			_monitor.handleError(ex);
			Debug.log.out("AgentStopper - unable to stop the test on the agent of " + _monitor.getHostName(), ex);
		}
	}

	private final RemoteAgentServerMonitor _monitor;
}
