package com.dalvinia.realbrowsers.model.exceptions;

/**
 * The browser (or its driver) could not be started or prepared. A virtual user that is not
 * interactive records it as an error and stops.
 */
public class BrowserSetupFailure extends TestcaseFailure {

	public BrowserSetupFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
