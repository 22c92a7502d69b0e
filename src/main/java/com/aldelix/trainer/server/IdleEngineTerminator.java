/*
 * Watches a local playback engine on a daemon thread and, once the engine has reported IDLE for
 * the configured duration, starts the configured termination command. reset restarts the idle
 * count, wakes a waiting watcher and starts a watcher thread if none is running. reset(false)
 * makes the watcher exit at its next check. All fields are guarded by the instance lock, which
 * wait releases.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.util.Arrays;

/**
 * Powers the engine's computer down when the engine has been idle (not running a test) for the
 * configured time. The command comes from {@link SystemProperties#getIdleEngineTerminationCommand()}.
 */
public class IdleEngineTerminator
{
	public IdleEngineTerminator(LocalPlaybackEngine engine)
	{
		_engine = engine;
		reset(SystemProperties.getInstance().isIdleEngineTerminationEnabled());
	}

	/**
	 * Starts counting the idle time anew; stops watching when enabled is false.
	 */
	public synchronized void reset(boolean enabled)
	{
		_last_active = System.currentTimeMillis();
		_enabled = enabled;
		if (enabled && _watcher == null)
		{
			_watcher = new Thread("IdleEngineTerminator")
			{
				@Override
				public void run()
				{
					watch();
				}
			};
			_watcher.setDaemon(true);
			_watcher.start();
		}
		// Wakes a waiting watcher so it sees the new flag and the restarted count at once.
		notifyAll();
	}

	private synchronized void watch()
	{
		try
		{
			while (true)
			{
				if (!_enabled)
				{
					// Clearing the thread lets a later reset(true) start a new watcher.
					_watcher = null;
					return;
				}
				long now = System.currentTimeMillis();
				if (_engine.getStatus() != EngineStatus.IDLE)
					_last_active = now;
				long idle_limit = SystemProperties.getInstance().getIdleEngineTerminationDuration().toMilliSeconds();
				if (now - _last_active >= idle_limit)
				{
					terminate();
					_watcher = null;
					return;
				}
				// Waits until the limit would be reached, but at most CHECK_PERIOD, so status
				// changes are seen. For example, a 60000 ms limit after 55000 ms idle waits 5000
				// ms. The floor of 1 avoids wait(0), which has no time limit.
				wait(Math.min(CHECK_PERIOD, Math.max(1, idle_limit - (now - _last_active))));
			}
		}
		catch (InterruptedException e)
		{
			_watcher = null;
		}
	}

	private void terminate()
	{
		String command = SystemProperties.getInstance().getIdleEngineTerminationCommand();
		Debug.log.out("IdleEngineTerminator - engine idle, running: " + command);
		try
		{
			// The command is split at white space and run without a shell; the process is not
			// waited for.
			new ProcessBuilder(Arrays.asList(command.trim().split("\\s+"))).inheritIO().start();
		}
		catch (Exception e)
		{
			Debug.log.out("IdleEngineTerminator - unable to run " + command, e);
		}
	}

	private final LocalPlaybackEngine _engine;
	private long _last_active;
	private boolean _enabled;
	private Thread _watcher;
	private static final long CHECK_PERIOD = 10000;
}
