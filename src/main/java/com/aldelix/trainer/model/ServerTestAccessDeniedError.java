package com.aldelix.trainer.model;

/**
 * The server under test refused to be tested (it denied access to the load test).
 */
public class ServerTestAccessDeniedError extends PlaybackError
{
	public ServerTestAccessDeniedError(long time, Exception cause, int metric_set_id)
	{
		super(time, cause.getMessage() == null ? cause.toString() : cause.getMessage(), metric_set_id);
		setException(cause);
	}

	private static final long serialVersionUID = 1L;
}
