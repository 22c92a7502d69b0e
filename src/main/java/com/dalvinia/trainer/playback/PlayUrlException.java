package com.dalvinia.trainer.playback;

/**
 * Tells the page logic of a virtual user that a URL could not be played and the testcase has
 * already been ended; no further URLs of the page are to be started.
 */
public class PlayUrlException extends Exception
{
	public PlayUrlException(Throwable cause)
	{
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
