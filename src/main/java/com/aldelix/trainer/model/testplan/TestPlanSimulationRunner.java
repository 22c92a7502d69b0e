package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

/**
 * Runs {@link TestPlanSimulator}s for load profiles.
 */
public final class TestPlanSimulationRunner
{
	private TestPlanSimulationRunner()
	{
	}

	/**
	 * Simulates a test of the profile.
	 *
	 * @param limit the longest test to simulate, or null for no practical limit
	 * @return the finished simulation, or null if the profile cannot be simulated
	 */
	public static TestPlanSimulator simulate(LoadProfile profile, Duration limit)
	{
		try
		{
			TestPlanSimulator simulator = new TestPlanSimulator(profile, limit);
			simulator.simulate();
			return simulator;
		}
		catch (RuntimeException e)
		{
			Debug.log.out("TestPlanSimulationRunner.simulate() - unable to simulate " + profile.getName(), e);
			return null;
		}
	}

	/**
	 * Returns the user levels a test of the profile holds.
	 */
	public static long[] getPlateaus(LoadProfile profile)
	{
		TestPlanSimulator simulator = simulate(profile, null);
		if (simulator == null)
			return new long[0];
		return simulator.getPlateaus();
	}
}
