package com.aldelix.trainer.model;

import com.aldelix.param.OutOfDataError;

/**
 * A virtual user could not assemble a request because data was missing (a dataset ran out of
 * rows, a variable had no value).
 */
public class VUOutOfDataError extends PlaybackError
{
	public VUOutOfDataError(long time, OutOfDataError cause, int metric_set_id)
	{
		super(time, cause.getMessage() == null ? cause.toString() : cause.getMessage(), metric_set_id);
		setException(cause);
	}

	private static final long serialVersionUID = 1L;
}
