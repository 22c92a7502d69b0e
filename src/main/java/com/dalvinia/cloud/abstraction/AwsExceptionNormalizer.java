package com.dalvinia.cloud.abstraction;

/**
 * Turns an exception from an asynchronous cloud call into the exception to report to the user.
 */
public final class AwsExceptionNormalizer
{
	private AwsExceptionNormalizer()
	{
	}

	/**
	 * @return The underlying failure, with asynchronous and reflective wrappers removed.
	 * @see AwsExceptionUtils#normalizeException(Exception)
	 */
	public static Exception normalizeException(Exception e)
	{
		return AwsExceptionUtils.normalizeException(e);
	}
}
