package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * Estimates how a test of a load profile would go: how many users it reaches and how long it
 * runs. A test that runs to completion ends when the users have completed all the repeats of the
 * profile; the time a user needs for one repeat is estimated from the longest testcase.
 */
public class TestPlanSimulator
{
	/**
	 * @param limit the longest test to simulate, or null for 9999 hours
	 */
	public TestPlanSimulator(LoadProfile profile, Duration limit)
	{
		_profile = profile;
		_steps = profile.getTestPlan().createSteps();
		_limit = limit == null ? Duration.HOURS_9999.toMilliSeconds() : limit.toMilliSeconds();
	}

	/**
	 * Runs the simulation.
	 */
	public void simulate()
	{
		TestDurationConfiguration config = _profile.getTestDurationConfiguration();
		boolean to_completion = config instanceof RunToCompletionConfiguration;
		long end = _limit;
		if (!to_completion && config != null)
			end = Math.min(end, config.getEstimatedDuration(_profile).toMilliSeconds());
		else if (!to_completion)
			end = Math.min(end, _profile.getTestPlan().getTotalDurationHint().toMilliSeconds());

		long total_repeats = 0;
		long cycle = 1000;
		if (to_completion)
		{
			for (LoadProfileEntry entry : _profile.getEntries())
			{
				total_repeats += entry.getMaximumRepeats();
				cycle = Math.max(cycle, Math.max(1000, entry.getIterationDelayMs()));
			}
			cycle += _profile.getDurationOfLongestTestcase();
		}

		long step = Math.max(1000, end / 20000);
		double completions = 0;
		long time = 0;
		_max_users = usersAt(0);
		while (time < end)
		{
			long users = usersAt(time);
			if (to_completion)
				users = Math.min(users, Math.max(0, total_repeats - (long) completions));
			_max_users = Math.max(_max_users, users);
			if (to_completion)
			{
				completions += (double) users * step / cycle;
				if (completions >= total_repeats || (users == 0 && time > lastStepStart()))
				{
					time += step;
					break;
				}
			}
			time += step;
		}
		_elapsed = Math.min(time, end);
	}

	private long lastStepStart()
	{
		return _steps.isEmpty() ? 0 : _steps.get(_steps.size() - 1).getStartTime();
	}

	/**
	 * Returns the number of users the plan asks for at a time into the test (ramps are linear).
	 */
	public long usersAt(long time)
	{
		// the last step that has started by then
		int low = 0, high = _steps.size() - 1, found = -1;
		while (low <= high)
		{
			int middle = (low + high) >>> 1;
			if (_steps.get(middle).getStartTime() <= time)
			{
				found = middle;
				low = middle + 1;
			}
			else
				high = middle - 1;
		}
		if (found < 0)
			return 0;
		TestPlanStep step = _steps.get(found);
		long previous = found == 0 ? 0 : _steps.get(found - 1).getUsers();
		long into = time - step.getStartTime();
		if (step.getRampTime() > 0 && into < step.getRampTime())
			return previous + (step.getUsers() - previous) * into / step.getRampTime();
		return step.getUsers();
	}

	public long getMaxUsers()
	{
		return _max_users;
	}

	/**
	 * Returns the simulated length of the test (ms).
	 */
	public long getElapsedTime()
	{
		return _elapsed;
	}

	/**
	 * Returns the user levels the plan holds within the simulated time, in order.
	 */
	public long[] getPlateaus()
	{
		List<Long> levels = new ArrayList<Long>();
		for (TestPlanStep step : _steps)
		{
			if (step.getStartTime() + step.getRampTime() >= _elapsed && !levels.isEmpty())
				break;
			if (step.getHoldTime() > 0 && step.getUsers() > 0 && (levels.isEmpty() || levels.get(levels.size() - 1) != step.getUsers()))
				levels.add(step.getUsers());
		}
		long[] result = new long[levels.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = levels.get(i);
		return result;
	}

	private final LoadProfile _profile;
	private final List<TestPlanStep> _steps;
	private final long _limit;
	private long _max_users;
	private long _elapsed;
}
