package com.aldelix.trainer.model;

/**
 * A response failed a validation rule during playback.
 */
public class ValidationError extends PlaybackError
{
	public ValidationError(long time, String message, int metric_set_id)
	{
		super(time, message, metric_set_id);
	}

	private static final long serialVersionUID = 1L;
}
