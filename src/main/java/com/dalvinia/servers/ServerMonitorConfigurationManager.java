/*
 * Keeps the single shared list of server monitor configurations and saves it as text in the system
 * properties. At construction it rebuilds that list from the saved text on a background thread,
 * enabling saved entries through a worker pool and saving again afterwards. Callers such as a load
 * test register as background requestors: the first switches on monitors of enabled configurations
 * and removing the last switches every monitor off, under a write lock. Changes to the list are
 * reported to registered listeners.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.lang.reflect.Constructor;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jtools.license.LicenseMonitor;

public class ServerMonitorConfigurationManager
		implements ListenerManager<ServerMonitorConfigurationListener> {
	/**
	 * Field initializers run before this body, so _configurations and _threads already exist when
	 * restoration starts; restoration is skipped entirely in dumb controller mode.
	 */
	private ServerMonitorConfigurationManager() {
		_monitor_manager = new ServerMonitorManager( this );

		if( ! SystemProperties.getInstance().getDumbControllerMode() )
			backgroundRestoreConfigurations();
	}
	
	/**
	 * The listener goes through INSTANCE, so it acts on the shared manager whatever monitor it is
	 * attached to.
	 */
	public static void attachLicenseListener( LicenseMonitor monitor ) {
		monitor.addLicenseEventListener(new jtools.license.LicenseEventListener() {
			@Override
			public void invalidLicense(jtools.license.LicenseEvent evt) {
				// Without a valid license, shut down all running monitors
				synchronized( INSTANCE._configurations ) {
					for( ServerMonitorConfiguration config : INSTANCE._configurations ) {
						if( config.isEnabled() )
							config.forceDisabled();
					}
				}
			}
		});
	}
	
	/**
	 * Each entry becomes "(type=..., monitor=..., enabled=...) ", plus autoenable and
	 * advanced_mode for remote agents; restoreSavedConfigurations parses exactly this shape, so
	 * both must change together.
	 */
	public CharSequence createPersistantConfiguration() {
		StringBuilder builder = new StringBuilder(1000);
		
		synchronized( _configurations ) {
			for( ServerMonitorConfiguration config : _configurations ) {
				// Strip down the classname from com.dalvinia.servers.*ServerMonitorConfiguration to just be *
				String type = config.getClass().getName();
				// For example "com.dalvinia.servers.RemoteAgentServerMonitorConfiguration" becomes
				// "RemoteAgent", which restoration turns back into the class name by adding the
				// same prefix and suffix.
				type = type.substring( type.lastIndexOf('.') + 1, type.length() - "ServerMonitorConfiguration".length() );
				
				builder.append("(type=").append(type);
				builder.append(", monitor=").append( config.getMonitorString() );
				builder.append(", enabled=").append( config.isEnabled() );
				if( config instanceof RemoteAgentServerMonitorConfiguration ) {
					builder.append(", autoenable=").append( ((RemoteAgentServerMonitorConfiguration)config).getAutoEnable() );
					builder.append(", advanced_mode=").append( config.getAdvancedMode() );
				}
				builder.append(") ");
			}
		
			return builder;
		}
	}
	
	/**
	 * Runs one enable call on a pool thread so a slow or failing server does not hold up restoring
	 * the others; any exception is logged and swallowed.
	 */
	static class ServerMonitorConfigurationEnabler implements Runnable {
		@SuppressWarnings("unqualified-field-access")
		public ServerMonitorConfigurationEnabler( ServerMonitorConfiguration config ) {
			_config = config;
		}
		
		private final ServerMonitorConfiguration _config;
		
		@Override
		public void run() {
			try {
				_config.enable();
			}
			catch( Exception ex ) {
				Debug.log.out(
						new StringBuilder("ServerMonitorConfigurationManager:")
						.append(" unable to re-enable configuration to ")
						.append(_config.getHost()).toString(),
						ex );
			}
		}
	}
	
	@SuppressWarnings("unqualified-field-access")
	private void backgroundRestoreConfigurations() {
		final String config = SystemProperties.getInstance().getServerMonitorConfiguration();
		if( config == null )
			// Nothing to configure
			return;
		
		final SimpleThreadFactory threadfactory = new SimpleThreadFactory();
		threadfactory.setDaemon( Boolean.TRUE );
		threadfactory.setPriority( Thread.NORM_PRIORITY - 2 );
		threadfactory.setThreadGroup(_threads);
		
		Thread restoration_thread = threadfactory.newThread(new Runnable() {
			// With an unbounded queue the executor stays at its one core thread, so queued enables
			// run one after another.
			private final ExecutorService _server_reconnector = 
					new ThreadPoolExecutor(
							1,
							15,
							1, TimeUnit.MINUTES,
							new LinkedBlockingQueue<Runnable>(),
							threadfactory );

			@Override
			public void run() {
				// Parsing finishes before shutdown, so every enable has been submitted; waiting up
				// to 20 seconds lets them finish before the states are saved.
				restoreSavedConfigurations();
				_server_reconnector.shutdown();
				try {
					_server_reconnector.awaitTermination(20, TimeUnit.SECONDS);
					Thread.yield();
				} catch( InterruptedException ie ) {
					Debug.log.out("ServerMonitorConfigurationManager$restoreConfigurations - interrupted ", ie);
				}
				
				// Rewrite the saved text so configurations that could not be restored are dropped
				saveConfiguration();
			}
			
			private void restoreSavedConfigurations() {
				// Groups are type, monitor text, enabled, then the optional autoenable and
				// advanced_mode; when the optional part is absent, groups 4 and 5 are null.
				Pattern p = Pattern.compile("\\(type=(\\w+?), monitor=(.+?), enabled=(\\w{4,5})(?:, autoenable=(\\w{4,5}), advanced_mode=(\\w{4,5}))??\\)");
				final Matcher m = p.matcher(config);
				while( m.find() ) {
					try {
						ServerMonitorConfiguration restored_config;
						
						Class<? extends ServerMonitorConfiguration> config_class =
								Class.forName("com.dalvinia.servers." + m.group(1) + "ServerMonitorConfiguration" )
								.asSubclass(ServerMonitorConfiguration.class);
						Constructor<? extends ServerMonitorConfiguration> constructor =
								config_class.getDeclaredConstructor(String.class);
						// Each configuration class must declare a constructor taking the monitor
						// string alone.
						restored_config = constructor.newInstance(m.group(2));
						
						try {
							addConfiguration(restored_config);
						} catch( IllegalArgumentException iae ) {
							// A duplicate makes addConfiguration throw; the equal entry already in
							// the list is then used in place of the new object.
							restored_config = findExistingConfiguration(restored_config);
							if( restored_config == null )
								throw iae;
							// else -- configuration already exists
						}
						if( restored_config instanceof RemoteAgentServerMonitorConfiguration ) {
							// A missing group 4 parses as false, so a remote agent entry saved
							// without autoenable is force-disabled and never enabled.
							final boolean autoenable = Boolean.parseBoolean(m.group(4));
							((RemoteAgentServerMonitorConfiguration)restored_config).setAutoEnable(autoenable);
							
							if( !autoenable ) {
								// Not allowed to be auto-started
								restored_config.forceDisabled();
								continue;
							}
							
							final String advanced_mode = m.group(5);
							restored_config.setAdvancedMode( advanced_mode == null || advanced_mode.equals("true") );
						}
						
						// Only entries saved as enabled=true are queued for enabling; the rest
						// stay in the list but are not started.
						final boolean should_run = Boolean.parseBoolean(m.group(3));
						if( should_run )
							_server_reconnector.submit( new ServerMonitorConfigurationEnabler(restored_config) );
					}
					catch( Exception ex ) {
						// Unable to restore this configuration
						Debug.log.out(
								new StringBuilder("ServerMonitorConfigurationManager:")
								.append(" unable to restore configuration: ")
								.append(m.group()).toString(),
								ex );
					}
				}
			}
		});
		restoration_thread.setName("Server Monitor Configuration Restoration");
		restoration_thread.start();
	}
	
	public void saveConfiguration() {
		SystemProperties.getInstance().setServerMonitorConfiguration( createPersistantConfiguration() );
	}

	/**
	 * Throws IllegalArgumentException if this manager already owns the object or an equal one is
	 * listed; the manager is set first and cleared again unless the add succeeded, and listeners
	 * are told outside the list lock.
	 */
	public boolean addConfiguration( ServerMonitorConfiguration config ) {
		if( config.getManager() == this )
			throw new IllegalArgumentException("Supplied server configuration already managed");
		
		config.setManager(this);
		
		boolean success = false;
		try {
			synchronized(_configurations) {
				if( _configurations.contains(config) ) {
					throw new IllegalArgumentException(
							TextFactory.getText("ServerMonitor.duplicate") );
				}
				success = _configurations.add(config);
			}
		}
		finally { 
			if( !success )
				config.setManager(null);	// roll-back
		}
		
		if( success )
			_listener.configurationAdded(config);
		
		return success;
	}
	
	public boolean removeConfiguration( ServerMonitorConfiguration config ) {
		// Short-circuit: a configuration owned by another manager, or none, is left untouched and
		// false is returned.
		final boolean success = (config.getManager() == this) && _configurations.remove(config);
		if( success ) {
			config.setManager(null);
			_listener.configurationRemoved(config);
		}
		return success;
	}
	
	public ServerMonitorManager getMonitorManager() { return _monitor_manager; }
	
	private final MethodDispatcher _listener_target =
		new SynchronizedMethodDispatcher(ServerMonitorConfigurationListener.class);
	/**
	 * Calls on this implementation are routed through _listener_target, whose targets addListener
	 * and removeListener maintain.
	 */
	final ServerMonitorConfigurationListener _listener = 
		(ServerMonitorConfigurationListener) MethodDispatcher.getImplementation(_listener_target);
	@Override
	public void addListener( ServerMonitorConfigurationListener listener ) {
		_listener_target.addTarget(listener);
	}
	@Override
	public void removeListener( ServerMonitorConfigurationListener listener ) {
		_listener_target.removeTarget(listener);
	}

	private final ServerMonitorManager _monitor_manager;
	
	/**
	 * An ArrayList, so the same requestor added twice needs two releases.
	 */
	private final Collection<Object> _background_listeners = new ArrayList<Object>(3);

	// These threads are used for background tasks such as re-connecting
	//  saved configurations (without blocking the caller)
	ThreadGroup getThreadGroup() { return _threads; }
	public int getNumberEnabledConfigurations() {
		int count = 0;
		synchronized( _configurations ) {
			for( ServerMonitorConfiguration config : _configurations ) {
				if( config.isEnabled() )
					count++;
			}
			
			return count;
		}
	}
	public boolean isBackgroundOperationEnabled() {
		synchronized( _background_listeners ) {
			return !_background_listeners.isEmpty();
		}
	}
	/**
	 * Matching uses equals through indexOf, so the returned object is the listed instance, not the
	 * argument; null when none matches.
	 */
	@SuppressWarnings("unchecked")
	public <M extends ServerMonitorConfiguration> M findExistingConfiguration( M copy ) {
		synchronized( _configurations ) {
			final int existing = _configurations.indexOf(copy);
			if( existing >= 0 )
				copy = (M) _configurations.get(existing);
			else
				copy = null;
		}
		return copy;
	}
	/**
	 * Find-or-create: if another thread adds an equal configuration between the lookup and the
	 * add, the add throws and the second lookup returns that thread's object.
	 */
	public RemoteAgentServerMonitorConfiguration getRemoteAgent( String host, int port, Proxy proxy ) {
		RemoteAgentServerMonitorConfiguration existing,
		config = new RemoteAgentServerMonitorConfiguration(host, port, proxy);
		existing = findExistingConfiguration(config);
		if( existing != null )
			return existing;
		
		try {
			this.addConfiguration(config);
			return config;
		}
		catch( IllegalArgumentException iae ) {
			// Must have been a result of another thread trying to get this configuration
			//	at the exact same time -- should be safe to find existing one again
			existing = findExistingConfiguration(config);
			if( existing != null )
				return existing;
			
			throw iae;	// havent got a clue why this failed
		}
	}
	
	/**
	 * Preparation is started before the controller is registered as a background requestor.
	 */
	public ServerTestManager startPreparationForLoadtestDataCollection( final LoadtestController controller ) {
		final ServerTestManager manager = _monitor_manager.startPreparation(controller);

		requestBackgroundOperation(controller);
		
		return manager;
	}
	void loadtestDataCollectionCompleted( final LoadtestController controller ) {
		releaseBackgroundOperation(controller);
	}
	
	public void requestBackgroundOperation( final Object requestor ) {
		final Queue<ServerMonitorConfiguration> failures = new LinkedList<ServerMonitorConfiguration>();
		
		final Lock lock = _background_enable_lock.writeLock();
		lock.lock();
		try {
			final boolean enable;
			synchronized( _background_listeners ) {
				// The non-short-circuit & makes sure the requestor is always added; enable is true
				// only for the first requestor into an empty set.
				enable = _background_listeners.isEmpty() & _background_listeners.add(requestor);
			}
			if( enable ) {
				synchronized( _configurations ) {
					for( ServerMonitorConfiguration config : _configurations ) {
						try {
							if( config.isEnabled() )
								config.enableMonitor();
						}
						catch( Exception ex ) {
							// Configuration might fail due to error connecting to server -- flag it as not enabled
							Debug.log.out("Unable to enable monitor " + config.getHost(), ex );
							
							// Failures are only collected here and force-disabled after both locks
							// are released.
							failures.add(config);
						}
					}
				}
			}
		}
		finally { lock.unlock(); }
		
		ServerMonitorConfiguration failed;
		while( (failed = failures.poll()) != null )
			failed.forceDisabled();
	}
	public void releaseBackgroundOperation( final Object requestor ) {
		final Lock lock = _background_enable_lock.writeLock();
		lock.lock();
		try {
			final boolean disable;
			synchronized( _background_listeners ) {
				// Monitors are switched off only when the removed requestor was the last one;
				// unlike enabling, every configuration is disabled, not just enabled ones.
				disable = _background_listeners.remove(requestor) && _background_listeners.isEmpty();
			}
			if( disable ) {
				synchronized( _configurations ) {
					for( ServerMonitorConfiguration config : _configurations )
						config.disableMonitor();
				}
			}
		}
		finally { lock.unlock(); }
	}
	
	public Collection<ServerMonitorConfiguration> getConfigurations() {
		return Collections.unmodifiableCollection(_configurations);
	}

	/**
	 * The read lock excludes holders while requestBackgroundOperation or
	 * releaseBackgroundOperation runs under the write lock.
	 */
	Lock getBackgroundOperationLock() {
		return _background_enable_lock.readLock();
	}
	
	private final List<ServerMonitorConfiguration> _configurations =
			Collections.synchronizedList(new ArrayList<ServerMonitorConfiguration>());
	
	private final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Server Monitoring Threads");
	private final ReadWriteLock _background_enable_lock = new ReentrantReadWriteLock();

	/**
	 * Created during class initialization, before the two debug flags below are assigned.
	 */
	public static final ServerMonitorConfigurationManager INSTANCE = new ServerMonitorConfigurationManager();
	
	static public boolean DEBUG_CONFIGURATION_AUTODETECTION =
			DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentDetection");
	
	public static boolean DEBUG_AUTOENABLE_EXCEPTIONS = DEBUG_CONFIGURATION_AUTODETECTION |
			DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentAutoEnableExceptions");
}
