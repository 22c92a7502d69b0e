package com.dalvinia.trainer.playback.datasource2.transforms;

/**
 * Thrown when a value cannot be converted, e.g. because it is not in the encoded form a decoder
 * expects.
 */
public class TransformationException extends Exception
{
	public TransformationException(String message)
	{
		super(message);
	}

	public TransformationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
