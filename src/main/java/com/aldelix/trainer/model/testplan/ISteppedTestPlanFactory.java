package com.aldelix.trainer.model.testplan;

import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.List;

/**
 * Describes a test plan as a sequence of steps, each raising the number of users and holding it.
 */
public interface ISteppedTestPlanFactory extends Serializable
{
	Object clone();

	/**
	 * Returns the planned length of the test.
	 */
	Duration getTotalDurationHint();

	/**
	 * Returns the number of users the test starts with.
	 */
	long getStartingUsersHint();

	/**
	 * Returns the steps of the plan, ordered by start time.
	 */
	List<TestPlanStep> createSteps();
}
