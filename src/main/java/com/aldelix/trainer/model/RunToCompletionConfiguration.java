package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.trainer.model.testplan.TestPlanSimulator;
import com.dalvinia.util.Duration;

/**
 * The test runs until the users have played each testcase its maximum number of repeats
 * ({@link LoadProfileEntry#getMaximumRepeats()}).
 */
public class RunToCompletionConfiguration extends TestDurationConfiguration
{
	public RunToCompletionConfiguration()
	{
	}

	/**
	 * Each user plays at least one repeat, so a test cannot start more users than repeats.
	 */
	public static long getMaximumStartingUsersPermitted(LoadProfile profile)
	{
		long repeats = 0;
		for (LoadProfileEntry entry : profile.getEntries())
			repeats += entry.getMaximumRepeats();
		return repeats;
	}

	/**
	 * The repeats of each testcase are split among the engines, and every engine that has
	 * repeats of a testcase needs a user for it.
	 */
	public static long getMinimumUsersRequired(int engines, LoadProfile profile)
	{
		long users = 0;
		for (LoadProfileEntry entry : profile.getEntries())
			users += Math.min(Math.max(1, engines), entry.getMaximumRepeats());
		return users;
	}

	/**
	 * Estimated by simulating the test plan; 9999 hours without a profile.
	 */
	@Override
	public Duration getEstimatedDuration(LoadProfile profile)
	{
		if (profile == null)
			return Duration.HOURS_9999;
		TestPlanSimulator simulator = TestPlanSimulationRunner.simulate(profile, null);
		if (simulator == null)
			return Duration.HOURS_9999;
		return Duration.millisecondsToDuration(simulator.getElapsedTime());
	}

	/**
	 * The test is complete once users have run and none is active any more. The progress is
	 * estimated from the expected duration and stays below 100 until then.
	 */
	@Override
	public TestCompletionMonitor startCompletionMonitorFor(final LoadtestController controller)
	{
		final long start = controller.getTestResult().getStartTime();
		final long expected = Math.max(1, getEstimatedDuration(controller.getTestResult().getLoadProfile()).toMilliSeconds());
		return new TestCompletionMonitor()
		{
			@Override
			public int pollPercentComplete()
			{
				if (isComplete())
					return 100;
				long elapsed = System.currentTimeMillis() - start;
				return (int) Math.min(99, Math.max(0, elapsed * 100 / expected));
			}

			@Override
			public synchronized boolean isComplete()
			{
				if (_complete)
					return true;
				long active;
				try
				{
					active = controller.getActiveUsers();
				}
				catch (RuntimeException e)
				{
					return false;
				}
				if (active > 0)
					_users_seen = true;
				else if (_users_seen)
					_complete = true;
				return _complete;
			}

			@Override
			public TestDurationConfiguration getSource()
			{
				return RunToCompletionConfiguration.this;
			}

			private boolean _users_seen = false;
			private boolean _complete = false;
		};
	}

	private static final long serialVersionUID = 1L;
}
