package com.dalvinia.realbrowsers.model.exceptions;

/**
 * A failure while running a browser testcase. The message is shown to the user, so it should
 * already be localized.
 */
public class TestcaseFailure extends Exception {

	public TestcaseFailure(String message) {
		super(message);
	}

	public TestcaseFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
