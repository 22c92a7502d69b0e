package com.dalvinia.cloud.abstraction;

import com.dalvinia.cloud.abstraction.exceptions.ResourceNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Helpers for exceptions coming out of the cloud operations.
 */
public final class AwsExceptionUtils
{
	private AwsExceptionUtils()
	{
	}

	/**
	 * Strips the wrappers that asynchronous and reflective calls put around the real failure.
	 *
	 * @return The innermost exception that is not a wrapper, or the argument itself.
	 */
	public static Exception normalizeException(Exception e)
	{
		Throwable current = e;
		while((current instanceof CompletionException || current instanceof ExecutionException
				|| current instanceof InvocationTargetException || current instanceof UndeclaredThrowableException)
				&& current.getCause() instanceof Exception)
		{
			current = current.getCause();
		}
		return (Exception) current;
	}

	/**
	 * @return True if the exception, or one it wraps, reports a missing resource.
	 */
	public static boolean isNotFound(RuntimeException e)
	{
		for(Throwable t = e; t != null; t = (t.getCause() == t ? null : t.getCause()))
		{
			if(t instanceof ResourceNotFoundException)
				return true;
			String message = t.getMessage();
			if(message != null && (message.contains("NotFound") || message.contains("does not exist")))
				return true;
		}
		return false;
	}
}
