package com.dalvinia.realbrowsers.model.exceptions;

/**
 * A failure after which the browser virtual user cannot go on at all, for example a testcase step
 * that cannot be run. A virtual user that is not interactive stops.
 */
public class FatalBVUFailure extends TestcaseFailure {

	public FatalBVUFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
