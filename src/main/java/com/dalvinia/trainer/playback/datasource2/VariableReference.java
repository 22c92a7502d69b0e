package com.dalvinia.trainer.playback.datasource2;

/**
 * A data source that reads a user variable.
 */
public interface VariableReference
{
	/**
	 * Returns the name of the user variable the source reads.
	 */
	String getVariableName();
}
