package com.dalvinia.trainer.model.testarchive;

/**
 * A store of session logs: for each test, for each testcase, the activity of some virtual users.
 */
public interface TestArchive
{
	/**
	 * Starts the log of a new test.
	 */
	ArchivedTest createTest();
}
