/*
 * Supplies the in-process engine as a singleton configuration: connecting returns the process's
 * local playback engine, application control goes to the local agent application, and the display
 * name is looked up as text.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;

import java.rmi.RemoteException;

/**
 * The playback engine inside the controller's own process.
 */
public final class LocalEngineConfiguration extends EngineConfiguration
{
	/**
	 * The only instance, since the constructor is private.
	 */
	public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();

	private LocalEngineConfiguration()
	{
	}

	@Override
	protected iPlaybackEngine connectToEngine() throws RemoteException
	{
		return LocalPlaybackEngine.getInstance();
	}

	@Override
	public IAgentApplication getApplicationControl()
	{
		return AgentApplication.getLocalInstance();
	}

	@Override
	public String getEngineName()
	{
		// The name comes from a text key, not from an address.
		return TextFactory.getText("LocalEngineConfiguration.name");
	}
}
