package com.aldelix.trainer.model.testplan;

import java.io.Serializable;

/**
 * A step of a test plan as it is shown to the user and kept with the test result.
 */
public interface IHumanReadableTestPlanStep extends Serializable
{
	/**
	 * Returns the time into the test when the step starts (ms).
	 */
	long getStartTime();

	/**
	 * Returns the number of users the step brings the test to.
	 */
	long getUsers();

	/**
	 * Returns a description of the step for the user.
	 */
	String getDescription();
}
