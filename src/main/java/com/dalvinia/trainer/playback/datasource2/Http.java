package com.dalvinia.trainer.playback.datasource2;

/**
 * Marks data sources used to assemble HTTP messages.
 */
public final class Http
{
	private Http()
	{
	}
}
