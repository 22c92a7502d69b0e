package com.dalvinia.servers;

/**
 * Holds the {@link CloudWatchMonitorService} implementation, which the module providing it registers at start-up.
 * The CloudWatch monitor configurations wait for it for a bounded time.
 */
public final class CloudWatchMonitorServiceHolder
{
	private CloudWatchMonitorServiceHolder()
	{
	}

	/**
	 * Registers the implementation, or unregisters it with null.
	 */
	public static void set(CloudWatchMonitorService service)
	{
		synchronized(LOCK)
		{
			_service = service;
			LOCK.notifyAll();
		}
	}

	/**
	 * @return The registered implementation, or null.
	 */
	public static CloudWatchMonitorService get()
	{
		synchronized(LOCK)
		{
			return _service;
		}
	}

	/**
	 * Waits for an implementation to be registered.
	 *
	 * @param timeout_ms The longest wait, in ms.
	 * @return The implementation, or null if none was registered in time.
	 */
	public static CloudWatchMonitorService awaitImpl(long timeout_ms) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeout_ms;
		synchronized(LOCK)
		{
			while(_service == null)
			{
				long remaining = deadline - System.currentTimeMillis();
				if(remaining <= 0)
					break;
				LOCK.wait(remaining);
			}
			return _service;
		}
	}

	private static final Object LOCK = new Object();
	private static CloudWatchMonitorService _service = null;
}
