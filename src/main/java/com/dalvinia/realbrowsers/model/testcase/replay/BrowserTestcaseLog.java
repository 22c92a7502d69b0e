package com.dalvinia.realbrowsers.model.testcase.replay;

import java.io.Serializable;

/**
 * A log captured from a browser or its driver at the end of a replay.
 */
public interface BrowserTestcaseLog extends Serializable {

	BrowserTestcaseReplayLogType getType();

	/**
	 * @return the text of the log
	 */
	String getContent();
}
