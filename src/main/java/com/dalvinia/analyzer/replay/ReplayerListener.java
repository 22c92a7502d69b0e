package com.dalvinia.analyzer.replay;

/**
 * Told about the progress of an interactive replay.
 */
public interface ReplayerListener
{
	/**
	 * A replay is about to start; its virtual user exists.
	 */
	void aboutToStartReplay();

	void replayStarted();

	void replayPaused();

	/**
	 * The replay has stopped and its results are complete.
	 */
	void replayStopped();

	/**
	 * A page (or browser step) of the replay ended.
	 */
	void pageCompleted(Object page);

	void isThinking(boolean thinking);
}
