package com.dalvinia.trainer.playback.datasource2;

/**
 * The parts of the program that create data sources on their own.
 */
public enum AutomatedDataSourceAuthor implements DataSourceAuthor
{
	/** Sources holding the values of a recording. */
	Recorded,
	/** Sources configured by automatic state management. */
	ASM,
	/** Sources created automatically by other parts of the program. */
	Automatic,
	/** Sources configured for Dynatrace tagging. */
	DynaTrace,
	/** Sources written when a testcase is adjusted to the proxy configuration. */
	Proxifier,
	/** Sources written when a redirect is followed during playback. */
	Redirector,
	/** Sources written to answer an authentication request during playback. */
	Authenticator;

	@Override
	public String getAuthorName()
	{
		return name();
	}
}
