package com.dalvinia.realbrowsers.recording;

/**
 * Told when a real browser recording starts and stops.
 */
public interface RealBrowserRecorderListener {

	void started();

	void stopped();
}
