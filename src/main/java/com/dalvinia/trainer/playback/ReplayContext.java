package com.dalvinia.trainer.playback;

/**
 * Settings shared by the virtual users of one test or replay: whether errors, warnings and the
 * pages of errors are still saved (the test stops saving them once its limits are reached).
 */
public class ReplayContext
{
	public boolean isErrorSavingEnabled()
	{
		return _error_saving;
	}

	public void setErrorSavingEnabled(boolean enabled)
	{
		_error_saving = enabled;
	}

	public boolean isWarningSavingEnabled()
	{
		return _warning_saving;
	}

	public void setWarningSavingEnabled(boolean enabled)
	{
		_warning_saving = enabled;
	}

	/**
	 * Tests whether the request and response of an error are saved with it.
	 */
	public boolean isErrorPageSavingEnabled()
	{
		return _error_page_saving;
	}

	public void setErrorPageSavingEnabled(boolean enabled)
	{
		_error_page_saving = enabled;
	}

	private volatile boolean _error_saving = true;
	private volatile boolean _warning_saving = true;
	private volatile boolean _error_page_saving = true;
}
