package com.dalvinia.realbrowsers.model.steps;

/**
 * Anything that stands for a step: a step itself or a testcase (its root step).
 */
public interface ToStep extends ToStepID {

	Step toStep();
}
