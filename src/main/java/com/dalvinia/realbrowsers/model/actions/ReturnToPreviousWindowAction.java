package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Goes back to the window that was used before the current one was entered (e.g. after a popup
 * closed).
 */
public class ReturnToPreviousWindowAction extends BaseBrowserAction {

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		BrowserInstance browser = execution_context.getBrowserInstance();
		browser.getDriver();
		if (!browser.returnToPreviousWindow()) {
			throw new TestcaseFailure(TextFactory.getText("ReturnToPreviousWindowAction.no_window"));
		}
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.close_window");
	}

	private static final long serialVersionUID = 1L;
}
