package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.privilege.PrivilegeManager;

import java.util.concurrent.locks.Lock;

public abstract class ServerMonitorConfiguration
{
	public abstract String getHost();
	protected abstract ServerMonitor createMonitor() throws Exception;

	/**
	 * By default, return that the Monitor does not support advanced mode. Monitors that support advanced
	 * mode should override and return true.
	 */
	public boolean isAdvancedCapable() { return false; }
	
	/**
	 * Sets advanced mode, which enables some extra features for some monitors. This should be applied here in
	 * the configuration, and passed into any created ServerMonitor.
	 * @param advancedMode true to turn advanced mode on
	 */
	public void setAdvancedMode(boolean advancedMode) { Debug.log.out("ServerMonitorConfiguration - tried to setAdvancedMode on an unsupported monitor."); }
	
	/**
	 * Returns the value that was last set for advanced mode. Probably only useful for monitors that support
	 * it - note that subclasses should override and implement this if they override setAdvancedMode.
	 * 
	 * @return The current advanced mode state. True means advanced mode is on.
	 */
	public boolean getAdvancedMode() { return false; }

	abstract String getMonitorString();

	public void enable() throws Exception
	{
		if(DEBUG_ENABLE)Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") enabling configuration");

		// 1. Acquire the background operation lock and check whether background monitor creation
		//    is enabled. This lock prevents a situation where a new monitor is enabled as
		//    mass deferred creation is shutting down.
		
		ServerMonitorConfigurationManager manager;
		
		synchronized(this)
		{
			manager=_manager;
			
			if(manager == null) throw new IllegalStateException("Configuration is unmanaged");

			if(isEnabled()) return;
		}
		
		// The background lock is taken after leaving the synchronized block, so this object's
		// monitor is never held while waiting for it.
		Lock background_lock = manager.getBackgroundOperationLock();
		
		background_lock.lockInterruptibly();
		
		try
		{
			boolean createmonitor = manager.isBackgroundOperationEnabled();

			// 2. Reexamine the current configuration state and enable the configuration
			//    either by creating a monitor or running a basic checker.

			synchronized(this)
			{
				// setManager() may have run while we waited for the lock. Enabling under a
				// different manager is refused.
				if(manager != _manager) throw new ConcurrentEnableRequestException("Configuration removed during enable request");
				
				// Another thread may have finished enabling while we waited for the lock.
				if(isEnabled()) return;
				
				if(createmonitor)
					enableMonitor();
				else
					testEnable();

				// This is set only after enableMonitor() or testEnable() returns. If either
				// throws, the config stays disabled and the lock is still released in finally.
				_enabled=true;
			}
		}
		finally
		{
			background_lock.unlock();
		}
		
		// 3. Notify listeners of the new configuration state.
		
		if(DEBUG_ENABLE)Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") enabled configuration");

		// Listeners are called after all locks are released.
		manager._listener.configurationStateChanged(this);
	}
	
	/**
	 * Enables a background monitor, unless it is already enabled.
	 * 
	 * Enabling an already enabled monitor is harmless, as enableMonitor tests the existence
	 * of a monitor and only creates it if necessary.
	 */

	synchronized void enableMonitor() throws Exception
	{
		// Skip enabling if monitor is already enabled.
		if(_monitor != null) return;

		// Allocate a new monitor and add it to the monitor manager.
		
		// Check privileges for remote server monitoring (Pro feature)
		if (!PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed()) {
			// The privilege check runs before createMonitor(), so a denied request never calls
			// createMonitor() or its service setup.
			throw new Exception("Pro Feature: Real-time Server Monitoring requires a professional license. " +
				"The Free Edition supports local load testing up to 500 concurrent users. " +
				"Upgrade to Pro for comprehensive server performance monitoring during load tests.");
		}
		
		if(DEBUG_ENABLE)Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") creating monitor");

		ServerMonitorManager monitor_manager=_manager.getMonitorManager();
		ServerMonitor monitor=createMonitor();
		
		monitor_manager.enable(monitor);

		// _monitor is assigned only after the monitor manager accepts the monitor. If enable
		// throws, _monitor stays null and a later call retries.
		_monitor=monitor;
		
		if(DEBUG_ENABLE)Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") created monitor");
	}

	public synchronized ServerMonitor getMonitor()
	{
		return(_monitor);
	}
	
	protected abstract void testEnable() throws Exception;
	
	public void disable()
	{
		forceDisabled();
	}

	/**
	 * Disables the configuration unconditionally. Destroys any existing monitor.
	 */
	
	protected void forceDisabled()
	{
		ServerMonitorConfigurationManager manager;
		synchronized(this)
		{
			// An already disabled config returns here without notifying listeners.
			if(!isEnabled()) return;
			manager=_manager;

			disableMonitor();
				
			_enabled=false;
		}
		
		// Listeners are called outside the lock, as in enable().
		manager._listener.configurationStateChanged(this);
	}
	
	/**
	 * Disables the monitor, if it is enabled.
	 */

	synchronized void disableMonitor()
	{
		ServerMonitor monitor=_monitor;

		if(monitor == null) return;
		
		// The field is cleared before the manager is told, so a repeated call finds null and
		// returns at once.
		_monitor=null;
		
		_manager.getMonitorManager().disable(monitor);
	}
	
	public final boolean isEnabled()
	{
		return(_enabled);
	}
	
	void setManager(ServerMonitorConfigurationManager manager)
	{
		ServerMonitorConfigurationManager oldman;
		
		synchronized(this)
		{
			if(_manager == manager) return;
			
			// This must run before _manager is replaced, because disableMonitor() hands the
			// monitor back to the manager that owns it.
			forceDisabled();
			oldman=_manager;
			_manager=manager;
		}

		// The old manager is detached outside this object's lock.
		if(oldman != null) oldman.removeConfiguration(this);
	}
	
	synchronized ServerMonitorConfigurationManager getManager()
	{
		return(_manager);
	}
	
	public abstract ServerMonitorType getServerMonitorType();

	private ServerMonitor _monitor=null;
	/**
	 * This is volatile because isEnabled() reads it without synchronization.
	 */
	private volatile boolean _enabled=false;

	private ServerMonitorConfigurationManager _manager=null;

	/*=====================================================================================*/
	/* DEBUG VARIABLES                                                                     */
	/*=====================================================================================*/
	
	public static boolean DEBUG_ENABLE=DebugProperties.getDebugState("ServerMonitorConfiguration.enable");
	
}
