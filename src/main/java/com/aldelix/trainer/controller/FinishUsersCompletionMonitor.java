package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;

/**
 * Watches the end of a load test, while the users finish the testcases they are playing: the test
 * is complete when no user is active any more. A test whose users do not report within twice the
 * length of the longest testcase (at least the user stop timeout) is complete as well.
 */
public class FinishUsersCompletionMonitor extends TestCompletionMonitor
{
	public FinishUsersCompletionMonitor(LiveUserDistributionMap users)
	{
		_users = users;
		_start = System.currentTimeMillis();
		long longest = 0;
		try
		{
			longest = users.getProfile().getDurationOfLongestTestcase();
		}
		catch (RuntimeException e)
		{
			// no estimate: use the stop timeout alone
		}
		_limit = Math.max(2 * longest, SystemProperties.getInstance().getDefaultVUStopTimeout().toMilliSeconds());
		long active = users.getActiveUsers();
		_initial_users = active > 0 ? active : users.getTotalUsers();
	}

	@Override
	public boolean isComplete()
	{
		if (System.currentTimeMillis() - _start >= _limit)
			return true;
		return _users.getActiveUsers() == 0;
	}

	@Override
	public int pollPercentComplete()
	{
		if (isComplete())
			return 100;
		long active = _users.getActiveUsers();
		if (active < 0 || _initial_users <= 0)
			return (int) Math.min(99, (System.currentTimeMillis() - _start) * 100 / Math.max(1, _limit));
		return (int) Math.max(0, Math.min(99, 100 - active * 100 / _initial_users));
	}

	@Override
	public TestDurationConfiguration getSource()
	{
		return null;
	}

	private final LiveUserDistributionMap _users;
	private final long _start;
	private final long _limit;
	private final long _initial_users;
}
