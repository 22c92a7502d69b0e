/*
 * Turns the classic ramp settings into stepped plan steps. Step 0 holds the initial users, and
 * each later step starts one period after the previous one and adds the ramp users over the ramp
 * time. The list is computed lazily from a snapshot of the settings, and limit caps each user
 * count at the maximum when one is set.
 */
package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.trainer.model.testplan.TestPlanStep;
import com.dalvinia.util.Duration;

import java.util.AbstractList;
import java.util.List;

/**
 * The classic ramp: the test starts with an initial number of users; then, every period (ramp
 * time plus hold time), a number of users is added over the ramp time, up to an optional maximum,
 * until the test time is over.
 */
public class LegacyTestPlan implements ISteppedTestPlanFactory, Cloneable
{
	public LegacyTestPlan()
	{
	}

	/**
	 * Creates a plan from the default playback settings.
	 */
	public static LegacyTestPlan createDefault()
	{
		SystemProperties props = SystemProperties.getInstance();
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setInitialVUs(props.getPlaybackStartUsers());
		long ramp = props.getPlaybackIncrementDuration().toMilliSeconds();
		long period = props.getPlaybackIncrementPeriod().toMilliSeconds();
		plan.setRampMilliseconds(ramp);
		// The hold fills the rest of the increment period; a ramp longer than the period leaves no
		// hold.
		plan.setHoldMilliseconds(Math.max(0, period - ramp));
		plan.setRampVUs(props.getPlaybackIncrementActive() ? props.getPlaybackIncrementUsers() : 0);
		// A maximum of 0 leaves the number of users uncapped.
		plan.setMaximumVUs(0);
		return plan;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Duration getTotalDurationHint()
	{
		return Duration.millisecondsToDuration(_loadtest_ms);
	}

	@Override
	public long getStartingUsersHint()
	{
		return _initial_vus;
	}

	/**
	 * The steps are computed when they are read, so a long test with many increases takes no
	 * memory for them.
	 */
	@Override
	public List<TestPlanStep> createSteps()
	{
		final long period = _ramp_ms + _hold_ms;
		final long initial = limit(_initial_vus);
		final int count;
		// With no users to add or a zero period, the plan is a single step holding the initial
		// users.
		if (_ramp_vus <= 0 || period <= 0)
			count = 1;
		else
		{
			// Steps needed to cover the test time, rounded up: a 60-minute test with a 1-minute
			// period gives 60.
			long by_time = Math.max(1, (_loadtest_ms + period - 1) / period);
			long by_users = Long.MAX_VALUE;
			// Steps needed to reach the maximum, counting step 0: initial 5, ramp 5 and maximum 22
			// give (22-5+4)/5+1 = 5 steps, and the last step is capped to 22.
			if (_max_vus > 0)
				by_users = initial >= _max_vus ? 1 : (_max_vus - initial + _ramp_vus - 1) / _ramp_vus + 1;
			count = (int) Math.min(Integer.MAX_VALUE, Math.min(by_time, by_users));
		}
		// These locals fix the settings at this call, so setters called afterwards don't change
		// the returned list.
		final long loadtest_ms = _loadtest_ms;
		final long ramp_ms = _ramp_ms;
		final long hold_ms = _hold_ms;
		final long ramp_vus = _ramp_vus;
		return new AbstractList<TestPlanStep>()
		{
			@Override
			public TestPlanStep get(int index)
			{
				if (index < 0 || index >= count)
					throw new IndexOutOfBoundsException(Integer.toString(index));
				boolean last = index == count - 1;
				// Step 0 starts at once with no ramp; it holds for the whole test if it is the
				// only step, otherwise for one period.
				if (index == 0)
					return new TestPlanStep(0, initial, 0, last ? loadtest_ms : Math.min(period, loadtest_ms));
				long start = index * period;
				long users = limit(initial + index * ramp_vus);
				// The hold is cut so no step runs past the test time, and the last step holds for
				// all the time that remains.
				long rest = Math.max(0, loadtest_ms - start - ramp_ms);
				return new TestPlanStep(start, users, ramp_ms, last ? rest : Math.min(hold_ms, rest));
			}

			@Override
			public int size()
			{
				return count;
			}
		};
	}

	private long limit(long users)
	{
		if (_max_vus > 0 && users > _max_vus)
			return _max_vus;
		return users;
	}

	public void setInitialVUs(long users)
	{
		_initial_vus = Math.max(0, users);
	}

	public void setLoadtestMilliseconds(long ms)
	{
		_loadtest_ms = Math.max(0, ms);
	}

	public long getRampMilliseconds()
	{
		return _ramp_ms;
	}

	public void setRampMilliseconds(long ms)
	{
		_ramp_ms = Math.max(0, ms);
	}

	public void setHoldMilliseconds(long ms)
	{
		_hold_ms = Math.max(0, ms);
	}

	public void setRampVUs(long users)
	{
		_ramp_vus = Math.max(0, users);
	}

	public void setMaximumVUs(long users)
	{
		_max_vus = Math.max(0, users);
	}

	private long _initial_vus = 5;
	private long _loadtest_ms = 60 * 60 * 1000L;
	private long _ramp_ms = 60 * 1000L;
	private long _hold_ms = 0;
	private long _ramp_vus = 5;
	private long _max_vus = 0;
	private static final long serialVersionUID = 1L;
}
