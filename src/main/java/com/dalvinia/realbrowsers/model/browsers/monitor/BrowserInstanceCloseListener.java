package com.dalvinia.realbrowsers.model.browsers.monitor;

/**
 * Told when a monitored browser instance closes.
 */
public interface BrowserInstanceCloseListener {

	/**
	 * @param externally true if the browser was closed from outside (e.g. by the user), false if
	 * 		the program closed it
	 */
	void browserClosed(boolean externally);
}
