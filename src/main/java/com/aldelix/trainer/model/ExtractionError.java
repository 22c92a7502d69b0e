package com.aldelix.trainer.model;

/**
 * A value could not be extracted from a response during playback.
 */
public class ExtractionError extends PlaybackError
{
	public ExtractionError(long time, String message, int metric_set_id)
	{
		super(time, message, metric_set_id);
	}

	private static final long serialVersionUID = 1L;
}
