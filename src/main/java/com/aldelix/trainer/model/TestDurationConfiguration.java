package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * Decides how long a load test runs.
 */
public abstract class TestDurationConfiguration implements Serializable, Cloneable
{
	/**
	 * Returns how long a test of the profile is expected to run; profile may be null for the
	 * configured length alone.
	 */
	public abstract Duration getEstimatedDuration(LoadProfile profile);

	/**
	 * Returns a monitor that tells the controller when its test is complete. Called when the test
	 * starts.
	 */
	public abstract TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller);

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	private static final long serialVersionUID = 1L;
}
