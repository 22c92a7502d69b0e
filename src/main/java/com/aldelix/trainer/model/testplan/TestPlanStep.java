package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TextFactory;

/**
 * One step of a stepped test plan: starting at a time into the test, the number of users is
 * raised to a target over a ramp time, then held.
 */
public class TestPlanStep implements IHumanReadableTestPlanStep
{
	/**
	 * @param start_time time into the test when the step starts (ms)
	 * @param users the number of users at the end of the ramp
	 * @param ramp_time the time over which users are added (ms)
	 * @param hold_time the time the number of users is held after the ramp (ms)
	 */
	public TestPlanStep(long start_time, long users, long ramp_time, long hold_time)
	{
		_start_time = start_time;
		_users = users;
		_ramp_time = Math.max(0, ramp_time);
		_hold_time = Math.max(0, hold_time);
	}

	@Override
	public long getStartTime()
	{
		return _start_time;
	}

	@Override
	public long getUsers()
	{
		return _users;
	}

	public long getRampTime()
	{
		return _ramp_time;
	}

	public long getHoldTime()
	{
		return _hold_time;
	}

	/**
	 * Returns the time into the test when the step ends (ms).
	 */
	public long getEndTime()
	{
		return _start_time + _ramp_time + _hold_time;
	}

	@Override
	public String getDescription()
	{
		return TextFactory.getText("TestPlanStep.description",
				new Object[] { Long.valueOf(_start_time / 1000), Long.valueOf(_users), Long.valueOf(_ramp_time / 1000), Long.valueOf(_hold_time / 1000) });
	}

	@Override
	public String toString()
	{
		return "step at " + _start_time + "ms: " + _users + " users over " + _ramp_time + "ms, hold " + _hold_time + "ms";
	}

	private final long _start_time;
	private final long _users;
	private final long _ramp_time;
	private final long _hold_time;
	private static final long serialVersionUID = 1L;
}
