package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread of one virtual user: it serves the user's connections and wakes the user at
 * scheduled times (think times, delays).
 */
public class UserIORunner extends IOChannelRunner
{
	public UserIORunner(VirtualUser user)
	{
		super(user._user_group == null ? null : user._user_group._threads, "VirtualUser-" + COUNT.incrementAndGet());
	}

	/**
	 * Wakes the target on this thread at the given time (ms since the epoch).
	 */
	public void scheduleWakeup(long time, final ScheduledWakeupTarget target)
	{
		final Object[] token = new Object[1];
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (_pending)
				{
					_pending.remove(token[0]);
				}
				target.wakeup();
			}
		};
		synchronized (_pending)
		{
			token[0] = schedule(time, task);
			_pending.add(token[0]);
		}
	}

	/**
	 * Cancels all wakeups that are still pending.
	 */
	public void cancelWakeup()
	{
		synchronized (_pending)
		{
			for (Object token : _pending)
				cancel(token);
			_pending.clear();
		}
	}

	@Override
	public void dispose()
	{
		cancelWakeup();
		super.dispose();
	}

	private final List<Object> _pending = new ArrayList<Object>(2);
	private static final AtomicInteger COUNT = new AtomicInteger();
}
