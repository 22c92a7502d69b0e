package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * A playback engine the controller knows about: how to reach it and whether it takes part in tests. An enabled
 * configuration has an {@link EngineMonitor} in the playback manager's engine list.
 */
public abstract class EngineConfiguration
{
	protected EngineConfiguration()
	{
	}

	/**
	 * Connects to the engine.
	 *
	 * @return The engine's control interface.
	 */
	protected abstract iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException;

	/**
	 * @return The control interface of the agent application hosting the engine.
	 */
	public abstract IAgentApplication getApplicationControl() throws RemoteException, NotBoundException;

	/**
	 * @return The name shown for the engine.
	 */
	public abstract String getEngineName();

	/**
	 * @return The testcase type the engine is best at, or null if it runs any type equally well.
	 */
	public TestcaseType getOptimalTestcaseExecutionType()
	{
		return null;
	}

	/**
	 * @return A short text describing the engine's state.
	 */
	public String getStatusDescription()
	{
		if(isEnabled())
		{
			Version version = _version;
			if(version != null)
				return TextFactory.getText("EngineConfiguration.enabled_version", new Object[]{version.toString()});
			return TextFactory.getText("EngineConfiguration.enabled");
		}
		return TextFactory.getText("EngineConfiguration.disabled");
	}

	/**
	 * Connects to the engine, checks it and adds it to the engines used for tests. Does nothing if it is enabled.
	 *
	 * @throws IllegalStateException If the configuration is not managed, or a test is running.
	 * @throws Exception             If the engine cannot be reached or is not fit for tests.
	 */
	public void enable() throws Exception
	{
		EngineConfigurationManager ecm;
		synchronized(this)
		{
			if(_monitor != null)
				return;
			ecm = _manager;
		}
		if(ecm == null)
			throw new IllegalStateException("Engine configuration is not managed: " + getEngineName());

		EngineMonitor monitor = new EngineMonitor(this);
		monitor.validateForPlayback();

		synchronized(this)
		{
			// Another thread may have enabled the engine meanwhile.
			if(_monitor != null)
				return;
			_monitor = monitor;
			_enabled_once = true;
		}
		try
		{
			ecm.getPlaybackManager().addMonitor(monitor);
		}
		catch(RuntimeException ex)
		{
			synchronized(this)
			{
				if(_monitor == monitor)
					_monitor = null;
			}
			throw ex;
		}
	}

	/**
	 * Takes the engine out of the engines used for tests. Does nothing if it is disabled.
	 */
	public void disable()
	{
		EngineMonitor monitor;
		EngineConfigurationManager ecm;
		synchronized(this)
		{
			monitor = _monitor;
			_monitor = null;
			ecm = _manager;
		}
		if(monitor != null && ecm != null)
			ecm.getPlaybackManager().removeMonitor(monitor);
	}

	public boolean isEnabled()
	{
		return _monitor != null;
	}

	/**
	 * @return True if the engine was enabled at some time.
	 */
	public boolean hasEnabledAtLeastOnce()
	{
		return _enabled_once;
	}

	/**
	 * @return The monitor of the enabled engine, or null while disabled.
	 */
	public EngineMonitor getMonitor()
	{
		return _monitor;
	}

	/**
	 * Sets whether the engine is enabled without asking once it is available.
	 */
	public void setAutoEnable(boolean auto_enable)
	{
		_auto_enable = auto_enable;
	}

	public boolean shouldAutomaticallyEnable()
	{
		return _auto_enable;
	}

	/**
	 * @return The engine version found when it was last checked, or null.
	 */
	public Version getVersion()
	{
		return _version;
	}

	public void setVersion(Version version)
	{
		_version = version;
	}

	/**
	 * @return The manager holding this configuration, or null.
	 */
	public EngineConfigurationManager getConfigurationManager()
	{
		return _manager;
	}

	/**
	 * Called by the manager when it takes or releases the configuration.
	 */
	protected synchronized void setConfigurationManager(EngineConfigurationManager ecm)
	{
		_manager = ecm;
	}

	/**
	 * Called when the configuration is removed: disables the engine. Subclasses also stop the machine hosting it,
	 * and throw {@link AsychronousShutdownException} if that finishes later.
	 */
	protected void initiateShutdown()
	{
		disable();
	}

	@Override
	public String toString()
	{
		return getEngineName();
	}

	private volatile EngineMonitor _monitor = null;
	private volatile boolean _enabled_once = false;
	private volatile boolean _auto_enable = false;
	private volatile Version _version = null;
	private volatile EngineConfigurationManager _manager = null;
}
