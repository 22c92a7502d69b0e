package com.dalvinia.trainer.model.testarchive;

import java.io.IOException;

/**
 * The session log of one virtual user: a line per event.
 */
public interface ArchivedVU
{
	/**
	 * Adds an event, stamped with the current time.
	 */
	void logEvent(String event) throws IOException;

	/**
	 * Adds the raw content of a message the user sent or received.
	 */
	void logContent(String title, byte[] content) throws IOException;

	/**
	 * Ends the log.
	 */
	void close() throws IOException;
}
