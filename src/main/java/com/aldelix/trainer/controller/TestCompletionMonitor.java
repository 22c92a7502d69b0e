package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;

/**
 * Tells the controller how far a running load test has come, and when it is complete.
 */
public abstract class TestCompletionMonitor
{
	/**
	 * Returns how much of the test is done, from 0 to 100.
	 */
	public abstract int pollPercentComplete();

	/**
	 * Returns the duration configuration this monitor watches, or null.
	 */
	public abstract TestDurationConfiguration getSource();

	/**
	 * Tests whether the test is complete; by default when it is 100% done.
	 */
	public boolean isComplete()
	{
		return pollPercentComplete() >= 100;
	}
}
