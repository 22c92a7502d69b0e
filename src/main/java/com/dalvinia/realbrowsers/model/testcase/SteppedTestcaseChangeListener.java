package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Set;

/**
 * Told about changes made to a SteppedTestcase.
 */
public interface SteppedTestcaseChangeListener {

	/**
	 * The steps were changed by the given modification, which has already been committed.
	 */
	void stepsEdited(Modification<Step> modification);

	/**
	 * The given steps should be shown to the user (e.g. just recorded).
	 */
	void bringUserAttentionToSteps(Set<Step> steps);
}
