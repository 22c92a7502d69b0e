package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Continues in a window (or tab) that the page opened. The new window is waited for up to
 * {@link #WAIT_PERIOD_MS}, since it opens while the previous step completes.
 */
public class SwitchToNewWindowAction extends BaseBrowserAction {

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		BrowserInstance browser = execution_context.getBrowserInstance();
		browser.getDriver();
		long end_time = System.currentTimeMillis() + WAIT_PERIOD_MS;
		while (!browser.switchToNewWindow()) {
			if (System.currentTimeMillis() >= end_time) {
				throw new TestcaseFailure(TextFactory.getText("SwitchToNewWindowAction.no_window"));
			}
			Thread.sleep(POLL_PERIOD_MS);
		}
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.new_window");
	}

	public static final long WAIT_PERIOD_MS = 5000;
	public static final long POLL_PERIOD_MS = 100;

	private static final long serialVersionUID = 1L;
}
