package com.dalvinia.servers;

/**
 * Holds the sample collection of server monitors while a test starts: queued on a monitor's collector, it blocks
 * the collector until released. A monitor is ready for the test once the pause is no longer waiting in its queue.
 */
public class MonitorPauseController implements RemoteAgentServerMonitor.SampleTransporterCommand
{
	/**
	 * Blocks until {@link #release()}.
	 */
	@Override
	public void execute() throws InterruptedException
	{
		synchronized(this)
		{
			while(!_released)
				wait();
		}
	}

	/**
	 * Lets every paused collector go on.
	 */
	public synchronized void release()
	{
		_released = true;
		notifyAll();
	}

	public synchronized boolean isReleased()
	{
		return _released;
	}

	@Override
	public String toString()
	{
		return "MonitorPauseController[" + (isReleased() ? "released" : "holding") + "]";
	}

	private boolean _released = false;
}
