package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/**
 * Anything that stands for a stepped testcase.
 */
public interface ToSteppedTestcase {

	SteppedTestcase toSteppedTestcase();
}
