package com.aldelix.trainer.model;

/**
 * An authentication request of the server could not be answered during playback.
 */
public class AuthenticationError extends PlaybackError
{
	public AuthenticationError(long time, Exception cause, int metric_set_id)
	{
		super(time, cause.getMessage() == null ? cause.toString() : cause.getMessage(), metric_set_id);
		setException(cause);
	}

	private static final long serialVersionUID = 1L;
}
