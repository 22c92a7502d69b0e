package com.dalvinia.realbrowsers.model.browsers.firefox;

/**
 * The time a Firefox launch started or finished, kept by the FirefoxLaunchTracker.
 */
public class FirefoxLaunchEvent {

	public FirefoxLaunchEvent(long time, FirefoxLaunchEventType type) {
		_time = time;
		_type = type;
	}

	/** milliseconds since 1970 */
	final long _time;
	final FirefoxLaunchEventType _type;
}
