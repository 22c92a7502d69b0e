package com.dalvinia.monitoring.windows;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one monitor per Windows host.
 */
public class WindowsMonitorPool
{
	/**
	 * @param threads The group of the threads working for the pool's monitors.
	 */
	public WindowsMonitorPool(ThreadGroup threads)
	{
		_threads = threads;
	}

	/**
	 * @return The monitor of this machine.
	 */
	public WindowsMonitor getLocalMonitor()
	{
		return getMonitor(null);
	}

	/**
	 * @param host The host; null for this machine.
	 */
	public synchronized WindowsMonitor getMonitor(String host)
	{
		WindowsMonitor monitor = _monitors.get(host);
		if(monitor == null)
		{
			monitor = new WindowsMonitor(new WindowsMonitorImp(host));
			_monitors.put(host, monitor);
		}
		return monitor;
	}

	public ThreadGroup getThreadGroup()
	{
		return _threads;
	}

	private final ThreadGroup _threads;
	private final Map<String, WindowsMonitor> _monitors = new HashMap<String, WindowsMonitor>();
}
