package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Checks the state of the browser after a step.
 */
public interface Verifier {

	/**
	 * @return true if the browser is as expected
	 */
	boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure;

	/**
	 * @return what is wrong when verify() returned false
	 */
	String getFailureDescription();
}
