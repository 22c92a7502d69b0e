package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Leaves any frame: the following steps work on the top document of the window.
 */
public class SelectDefaultFrameAction extends BaseBrowserAction {

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		getDriver(execution_context).switchTo().defaultContent();
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.default_frame");
	}

	private static final long serialVersionUID = 1L;
}
