package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.util.Debug;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The virtual users of one test on one engine (or of one replay): they share a thread group, the
 * files of the test and the repeat limits of their testcases.
 */
public class VUGroup
{
	public VUGroup()
	{
		_threads = new ThreadGroup("VirtualUsers-" + COUNT.incrementAndGet());
	}

	public void addVU(IVirtualUser user)
	{
		synchronized (_users)
		{
			_users.add(user);
		}
	}

	/**
	 * Returns the number of users that have not stopped.
	 */
	public int size()
	{
		int active = 0;
		for (IVirtualUser user : getUsers())
			if (!user.isStopped())
				active++;
		return active;
	}

	public List<IVirtualUser> getUsers()
	{
		synchronized (_users)
		{
			return new ArrayList<IVirtualUser>(_users);
		}
	}

	/**
	 * Asks every user to stop; the users stop on their own threads.
	 */
	public void initiateStop()
	{
		for (IVirtualUser user : getUsers())
			requestStop(user);
	}

	private static void requestStop(final IVirtualUser user)
	{
		if (user.isStopped())
			return;
		if (user instanceof VirtualUser)
		{
			((VirtualUser) user)._io_runner.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					user.stop();
				}
			});
		}
		else if (user instanceof SteppedBrowserVirtualUser)
			((SteppedBrowserVirtualUser) user).requestStop();
		else
			user.stop();
	}

	/**
	 * Stops every user and waits (up to the user stop timeout) until they have stopped, then
	 * releases their threads.
	 */
	public void stop() throws InterruptedException
	{
		initiateStop();
		long deadline = System.currentTimeMillis() + SystemProperties.getInstance().getDefaultVUStopTimeout().toMilliSeconds();
		for (IVirtualUser user : getUsers())
		{
			while (!user.isStopped() && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			if (!user.isStopped())
				Debug.log.out("VUGroup.stop() - user did not stop in time: " + user.getCurrentStepDescription());
			if (user instanceof VirtualUser)
				((VirtualUser) user).dispose();
		}
		synchronized (_users)
		{
			_users.clear();
		}
	}

	/**
	 * Sets the play mode of every user and applies it at once (a user waiting to repeat its
	 * testcase reacts now rather than after the wait).
	 */
	public void applyUserContextPlayMode(PlayMode mode)
	{
		for (IVirtualUser user : getUsers())
		{
			if (user.isStopped())
				continue;
			UserContext context = user.getUserContext();
			context.setPlayMode(mode);
			user.setUserContext(context);
		}
	}

	/**
	 * Sets the repeat limits of the testcases (by entry index); null for no limits.
	 */
	public void setRepeatControllers(VURepeatController[] controllers)
	{
		_repeat_controllers = controllers;
	}

	/**
	 * Makes the user take a repeat of its entry's limit whenever it starts its testcase, and stop
	 * when none is left.
	 */
	public void configureRepeatConroller(final IVirtualUser user, int entry_index)
	{
		VURepeatController[] controllers = _repeat_controllers;
		if (controllers == null || entry_index < 0 || entry_index >= controllers.length || controllers[entry_index] == null)
			return;
		final VURepeatController controller = controllers[entry_index];
		user.addVUEventListener(new BaseVUListener()
		{
			@Override
			public void bcStarted()
			{
				if (!controller.acquireRepeat())
					user.stop();
			}
		});
	}

	public FileContentProvider getFileContentProvider()
	{
		return _file_content_provider;
	}

	public void setFileContentProvider(FileContentProvider provider)
	{
		_file_content_provider = provider;
	}

	/**
	 * The thread group of the users' threads.
	 */
	public final ThreadGroup _threads;
	private final List<IVirtualUser> _users = new ArrayList<IVirtualUser>();
	private volatile VURepeatController[] _repeat_controllers;
	private volatile FileContentProvider _file_content_provider;
	private static final AtomicInteger COUNT = new AtomicInteger();
}
