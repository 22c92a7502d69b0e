package com.dalvinia.realbrowsers.model.exceptions;

/**
 * Stands in for an exception that cannot be serialized (WebDriverException holds references to
 * driver objects). Keeps the class name and message of the original in its message, its stack
 * trace, and each cause as another copy of this class.
 */
public class SafelySerializableException extends Exception {

	public SafelySerializableException(Throwable original) {
		super(original.getClass().getName() + ": " + original.getMessage(),
			original.getCause() == null || original.getCause() == original ? null : new SafelySerializableException(original.getCause()));
		setStackTrace(original.getStackTrace());
	}

	private static final long serialVersionUID = 1L;
}
