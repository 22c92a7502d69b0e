package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * Where a captured log came from.
 */
public enum BrowserTestcaseReplayLogType {
	/** the log of the WebDriver (driver server) */
	WebDriver,
	/** the log of the browser itself */
	Browser
}
