package com.dalvinia.trainer.model.testarchive;

/**
 * The session log of one test.
 */
public interface ArchivedTest
{
	/**
	 * Starts the log of a testcase (business case) of the test.
	 */
	ArchivedBC createBC();
}
