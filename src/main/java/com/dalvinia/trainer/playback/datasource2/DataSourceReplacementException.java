package com.dalvinia.trainer.playback.datasource2;

/**
 * Thrown when a new source cannot be put in place because it conflicts with sources already
 * configured, under the chosen {@link DataSourceReplacementConflictHandler}.
 */
public class DataSourceReplacementException extends RuntimeException
{
	public DataSourceReplacementException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
