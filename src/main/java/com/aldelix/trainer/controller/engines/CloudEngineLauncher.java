package com.aldelix.trainer.controller.engines;

import java.util.List;

/**
 * Starts a number of engines in one cloud account, or checks that it could.
 */
public abstract class CloudEngineLauncher
{
	protected CloudEngineLauncher(int num_engines)
	{
		if(num_engines < 0)
			throw new IllegalArgumentException("negative engine count: " + num_engines);
		_cloud_engine_count = num_engines;
	}

	/**
	 * Launches the engines and registers them with the engine configuration manager.
	 *
	 * @param fail_fast True to stop at the first failure.
	 * @return The configurations of the launched engines.
	 * @throws Exception If the launch fails.
	 */
	public abstract List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception;

	/**
	 * Checks, without launching anything, that the engines could be launched.
	 *
	 * @param fail_fast True to stop at the first problem.
	 * @return Messages describing what was validated.
	 * @throws Exception Describing why a launch would fail.
	 */
	public abstract List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception;

	/**
	 * The number of engines to launch.
	 */
	protected final int _cloud_engine_count;
}
