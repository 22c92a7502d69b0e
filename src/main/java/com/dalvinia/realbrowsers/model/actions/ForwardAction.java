/*
 * Moves the virtual user's browser one entry forward in its history through Selenium's navigation
 * API; toString gives the step description from the text table.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Goes forward one page in the browser history, like the Forward button.
 */
public class ForwardAction extends BaseBrowserAction {

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		// If the driver cannot be obtained, getDriver throws TestcaseFailure before any
		// navigation.
		getDriver(execution_context).navigate().forward();
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.forward");
	}

	private static final long serialVersionUID = 1L;
}
