package com.dalvinia.trainer.playback;

/**
 * SSL preferences kept with a testcase: the preferences that were in effect when it was
 * recorded, so it is played back the same way.
 */
public class SavedSslConnectionPreferences extends SslConnectionPreferences
{
	/**
	 * The default preferences.
	 */
	public SavedSslConnectionPreferences()
	{
		super(null, null);
	}

	/**
	 * A snapshot of the given preferences (the default ones when null).
	 */
	public SavedSslConnectionPreferences(SslConnectionPreferences preferences)
	{
		super(preferences == null ? null : preferences.getProtocol(),
			  preferences == null ? null : preferences.getEnabledProtocols());
	}

	private static final long serialVersionUID = 1L;
}
