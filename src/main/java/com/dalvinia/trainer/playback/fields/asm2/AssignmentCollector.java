package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Receives the assignments the detectors find for a field.
 */
public interface AssignmentCollector
{
	void addAssignment(Assignment assignment, AssignmentConfidence confidence);

	/**
	 * Tests whether an assignment of the given confidence would still be taken; detectors stop
	 * searching once it is not.
	 */
	boolean willAcceptAssignments(AssignmentConfidence confidence);

	/**
	 * Returns the assignment taken, or null.
	 */
	Assignment getBestAssignment();

	/**
	 * Returns the confidence of the assignment taken, or null.
	 */
	AssignmentConfidence getBestConfidence();
}
