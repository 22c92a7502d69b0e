package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Finds how a field of a testcase should be configured, looking at any part of the testcase it
 * needs.
 */
public interface FieldConfigurationDetector
{
	/**
	 * Returns the best confidence this detector gives.
	 */
	AssignmentConfidence getMaximumConfidence();

	/**
	 * Offers the assignments found for the field to the collector.
	 *
	 * @param harness gives access to the request fields and transactions of the testcase
	 * @param index the extractors configured on the transactions indexed so far
	 */
	void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector,
						 ConfiguredTransactionIndex index);
}
