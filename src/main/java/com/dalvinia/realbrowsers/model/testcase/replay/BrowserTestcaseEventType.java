package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * The kinds of event recorded in a browser testcase replay.
 */
public enum BrowserTestcaseEventType {
	TestcaseStarted(false),
	TestcaseFinished(false),
	StepStarted(false),
	StepCompleted(false),
	StepFailed(true),
	StartBrowser(false),
	BrowserStartupFailed(true),
	BrowserReady(false),
	CloseBrowser(false),
	VirtualUserFailed(true);

	private BrowserTestcaseEventType(boolean error) {
		_error = error;
	}

	/**
	 * @return true for the events that report an error
	 */
	public boolean isError() {
		return _error;
	}

	private final boolean _error;
}
