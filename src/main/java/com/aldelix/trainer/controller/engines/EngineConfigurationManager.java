package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jtools.license.LicenseMonitor;

/**
 * Holds every engine configuration of the controller: the local engine, remote engines and cloud engines. It owns
 * the playback manager (the enabled engines and the running test), the cloud engine state manager and the threads
 * that connect to engines.
 */
public final class EngineConfigurationManager
{
	private EngineConfigurationManager()
	{
		// The cloud manager reads the playback manager's threads and registers a listener in its constructor, so
		// it comes last.
		_playback_manager = new EnginePlaybackManager(this);
		_engine_tasks = Executors.newCachedThreadPool(_playback_manager._thread_factory);
		_cloud_manager = new CloudEngineStateManager(this);
	}

	/**
	 * Disables every remote engine once the licence is reported invalid.
	 */
	public static void attachLicenseListener(LicenseMonitor monitor)
	{
		monitor.addLicenseEventListener(new jtools.license.LicenseEventListener()
		{
			@Override
			public void invalidLicense(jtools.license.LicenseEvent evt)
			{
				for(EngineConfiguration config : INSTANCE.getConfigurations())
				{
					if(config instanceof BaseRemoteEngineConfiguration && config.isEnabled())
						config.disable();
				}
			}
		});
	}

	public EnginePlaybackManager getPlaybackManager()
	{
		return _playback_manager;
	}

	public CloudEngineStateManager getCloudEngineManager()
	{
		return _cloud_manager;
	}

	public void addListener(EngineActivationListener listener)
	{
		_listeners.add(listener);
	}

	public void removeListener(EngineActivationListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Takes the configuration under management and tells the listeners.
	 *
	 * @return False if the configuration is already managed here.
	 */
	public boolean addConfiguration(EngineConfiguration config)
	{
		synchronized(_configurations)
		{
			if(_configurations.contains(config))
				return false;
			_configurations.add(config);
		}
		config.setConfigurationManager(this);
		_activation_listener.engineConfigurationAdded(config);
		return true;
	}

	public boolean contains(EngineConfiguration config)
	{
		synchronized(_configurations)
		{
			return _configurations.contains(config);
		}
	}

	/**
	 * @return A copy of the managed configurations, in the order they were added.
	 */
	public List<EngineConfiguration> getConfigurations()
	{
		synchronized(_configurations)
		{
			return new ArrayList<EngineConfiguration>(_configurations);
		}
	}

	/**
	 * Runs the task on an engine task thread; these connect to and configure engines.
	 */
	public Future<?> submitEngineTask(Runnable task)
	{
		return _engine_tasks.submit(task);
	}

	/**
	 * Stops the cloud engine polling and the engine tasks and disables every engine. Called when the application
	 * stops.
	 */
	public void shutDown()
	{
		_cloud_manager.shutdown();
		_engine_tasks.shutdownNow();
		for(EngineConfiguration config : getConfigurations())
		{
			try
			{
				config.disable();
			}
			catch(RuntimeException ex)
			{
				Debug.log.out("EngineConfigurationManager.shutDown() - unable to disable " + config.getEngineName(), ex);
			}
		}
	}

	/**
	 * Forwards every event to each listener; a failing listener does not keep the others from hearing it.
	 */
	private class ActivationDispatcher implements EngineActivationListener
	{
		@Override
		public void engineConfigurationAdded(EngineConfiguration config)
		{
			for(EngineActivationListener listener : _listeners)
			{
				try
				{
					listener.engineConfigurationAdded(config);
				}
				catch(RuntimeException ex)
				{
					Debug.log.out("EngineConfigurationManager - listener failed", ex);
				}
			}
		}

		@Override
		public void engineConfigurationStateChanged(CloudEngineConfiguration config)
		{
			for(EngineActivationListener listener : _listeners)
			{
				try
				{
					listener.engineConfigurationStateChanged(config);
				}
				catch(RuntimeException ex)
				{
					Debug.log.out("EngineConfigurationManager - listener failed", ex);
				}
			}
		}

		@Override
		public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception failure)
		{
			for(EngineActivationListener listener : _listeners)
			{
				try
				{
					listener.engineConfigurationStateChangeFailed(config, failure);
				}
				catch(RuntimeException ex)
				{
					Debug.log.out("EngineConfigurationManager - listener failed", ex);
				}
			}
		}

		@Override
		public void engineAutoActivationFailed(CloudEngineConfiguration config, Exception failure)
		{
			Debug.log.out("Unable to enable engine " + config.getEngineName() + " automatically", failure);
			for(EngineActivationListener listener : _listeners)
			{
				try
				{
					listener.engineAutoActivationFailed(config, failure);
				}
				catch(RuntimeException ex)
				{
					Debug.log.out("EngineConfigurationManager - listener failed", ex);
				}
			}
		}
	}

	private final List<EngineActivationListener> _listeners = new CopyOnWriteArrayList<EngineActivationListener>();

	/**
	 * Tells every registered listener about engine events.
	 */
	final EngineActivationListener _activation_listener = new ActivationDispatcher();

	private final List<EngineConfiguration> _configurations = new ArrayList<EngineConfiguration>();
	private final EnginePlaybackManager _playback_manager;
	private final ExecutorService _engine_tasks;
	private final CloudEngineStateManager _cloud_manager;

	public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager();
}
