package com.dalvinia.realbrowsers.model.browsers.firefox;

/**
 * The start or the end of a Firefox launch.
 */
public enum FirefoxLaunchEventType {
	START,
	FINISH
}
