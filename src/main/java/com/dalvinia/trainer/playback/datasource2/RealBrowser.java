package com.dalvinia.trainer.playback.datasource2;

/**
 * Marks data sources used by real-browser testcases.
 */
public final class RealBrowser
{
	private RealBrowser()
	{
	}
}
