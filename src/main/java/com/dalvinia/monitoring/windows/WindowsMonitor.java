package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.SystemPerformanceMonitor;

/**
 * Keeps the latest values of performance counters of one Windows host.
 */
public class WindowsMonitor extends SystemPerformanceMonitor
{
	public WindowsMonitor(WindowsMonitorImp imp)
	{
		super(imp);
	}

	public WindowsMonitorImp getWindowsImplementation()
	{
		return (WindowsMonitorImp) getImplementation();
	}

	@Override
	protected SystemPerformanceMonitor createReplica()
	{
		return new WindowsMonitor(getWindowsImplementation());
	}
}
