package com.dalvinia.trainer.model.testarchive;

/**
 * The session log of one testcase (business case) of a test.
 */
public interface ArchivedBC
{
	/**
	 * Starts the log of a virtual user playing the testcase.
	 */
	ArchivedVU createVU();
}
