package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Set;

/**
 * Finds, in the response of one source transaction, where the value of a field comes from.
 */
public interface FieldAssignmentDetector
{
	/**
	 * Returns the best confidence this detector gives.
	 */
	AssignmentConfidence getMaximumConfidence();

	/**
	 * Returns the names of the field name equivalency families the detector uses.
	 */
	Set<String> getFieldEquivalencyFamilies();

	/**
	 * Offers the assignments found for the field in the source to the collector.
	 */
	void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector);
}
