package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;

/**
 * Told about the progress of a virtual user: the user, its testcase repeats (business cases),
 * loops and pages, its errors, and the transactions and connections it makes. Page ids are the
 * page index for HTTP testcases and the step for browser testcases.
 */
public interface VUEventListener extends TransactionListener, ConnectionListener
{
	void started();

	void paused();

	void stop();

	void thinking(boolean thinking);

	void bcStarted();

	void bcEnded(boolean complete);

	void loopStarted();

	void loopEnded(boolean complete);

	void pageStarted(Object id);

	void pageEnded(Object id, boolean complete);

	void errorRecorded(com.aldelix.util.Error error);
}
