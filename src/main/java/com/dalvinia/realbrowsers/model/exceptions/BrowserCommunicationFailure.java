package com.dalvinia.realbrowsers.model.exceptions;

/**
 * The browser stopped answering (it crashed, was closed or its session is gone). A virtual user
 * that is not interactive closes the browser and goes on with a new one.
 */
public class BrowserCommunicationFailure extends TestcaseFailure {

	public BrowserCommunicationFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
