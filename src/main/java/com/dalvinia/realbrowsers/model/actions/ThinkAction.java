/*
 * A step that pauses the virtual user's thread for a set duration, five seconds by default. While
 * it sleeps, the virtual user is marked as thinking for that many milliseconds.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.Duration;

/**
 * Waits, as a user reading the page would. The virtual user shows as thinking meanwhile; aborting
 * the think time interrupts the wait.
 */
public class ThinkAction extends BaseBrowserAction {

	public ThinkAction() {
		this(new Duration(DEFAULT_SECONDS, Duration.Unit.SECONDS));
	}

	public ThinkAction(Duration duration) {
		_duration = duration;
	}

	public Duration getDuration() {
		return _duration;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		long millis = _duration.toMilliSeconds();
		// A zero or negative duration skips both the sleep and the thinking flag.
		if (millis <= 0) return;
		SteppedBrowserVirtualUser virtual_user = execution_context.getVirtualUser();
		virtual_user.setThinking(millis);
		try {
			Thread.sleep(millis);
		} finally {
			virtual_user.setThinking(0);
		}
	}

	@Override
	public String toString() {
		// The duration is shown in seconds with fractions: 1500 ms gives 1.5.
		return TextFactory.getText("ThinkAction.description", _duration.toMilliSeconds() / 1000.0);
	}

	private static final long DEFAULT_SECONDS = 5;

	private final Duration _duration;

	private static final long serialVersionUID = 1L;
}
