package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;

import java.io.PrintWriter;

/**
 * A virtual user: plays a testcase over and over until it is stopped.
 */
public interface IVirtualUser
{
	/**
	 * Starts or resumes playing.
	 */
	void play();

	/**
	 * Stops playing for good.
	 */
	void stop();

	boolean isStopped();

	UserContext getUserContext();

	/**
	 * Applies a new user context (play mode, think times) to the user.
	 */
	void setUserContext(UserContext context);

	UserState getUserState();

	/**
	 * Sets the delay before the user starts its first testcase (ms).
	 */
	void setStartupDelay(long delay);

	void addVUEventListener(VUEventListener listener);

	void removeVUEventListener(VUEventListener listener);

	/**
	 * Sets the archive the user's activity is logged to, or null.
	 */
	void setArchive(ArchivedVU archive);

	boolean isThinking();

	/**
	 * Returns when the current think time ends (ms since the epoch).
	 */
	long getThinkWakeupTime();

	/**
	 * Ends the current think time at once.
	 */
	void abortThinkTime();

	ITestcase getTestCase();

	/**
	 * Returns the page or step being played.
	 */
	Object getCurrentTestcaseStep();

	String getCurrentStepDescription();

	/**
	 * Tests whether the user loops until it is stopped (rather than ending its testcase).
	 */
	boolean isLoopingUntilStopped();

	/**
	 * Returns the thread the user plays on.
	 */
	Thread getThread();

	StackTraceElement[] getStackTrace();

	void dumpState(PrintWriter out, int tabs);
}
