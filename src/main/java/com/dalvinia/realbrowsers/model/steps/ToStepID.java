package com.dalvinia.realbrowsers.model.steps;

/**
 * Anything that names a step: a step itself, its id, or a testcase (its root step).
 */
public interface ToStepID {

	StepID toStepID();
}
