package com.aldelix.trainer.model.testplan;

/**
 * What a running test plan may do to the test it drives.
 */
public interface ITestPlanBridge
{
	/**
	 * Raises the number of users to num_users, spreading the start of the new users over the
	 * given time (ms).
	 */
	void adjustUsers(long num_users, long duration);

	/**
	 * Returns the number of users the test has been given so far.
	 */
	long getCommittedUsers();

	/**
	 * Returns the time since the test started (ms).
	 */
	long getTimeIntoTest();

	/**
	 * Ends the test.
	 */
	void stopTest();

	/**
	 * Returns the number of completed testcase runs.
	 */
	long getTotalCompletions();
}
