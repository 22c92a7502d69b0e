package com.dalvinia.analyzer.testvalidation;

/**
 * A testcase cannot be replayed as it is.
 */
public class ReplayValidationFailure extends Exception
{
	public ReplayValidationFailure(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
