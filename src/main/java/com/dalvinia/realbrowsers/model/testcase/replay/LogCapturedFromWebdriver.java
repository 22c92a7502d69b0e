package com.dalvinia.realbrowsers.model.testcase.replay;

import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

/**
 * A log fetched through the WebDriver logging interface. Each line shows the milliseconds since
 * the browser instance was created, the level and the message.
 */
public class LogCapturedFromWebdriver implements BrowserTestcaseLog {

	public LogCapturedFromWebdriver(BrowserTestcaseReplayLogType type, LogEntries entries, long start_time) {
		_type = type;
		StringBuilder content = new StringBuilder();
		for (LogEntry entry : entries) {
			content.append('+').append(entry.getTimestamp() - start_time).append(" ms ")
				.append(entry.getLevel()).append(' ')
				.append(entry.getMessage()).append('\n');
		}
		_content = content.toString();
	}

	@Override
	public BrowserTestcaseReplayLogType getType() {
		return _type;
	}

	@Override
	public String getContent() {
		return _content;
	}

	@Override
	public String toString() {
		return _type.toString();
	}

	private final BrowserTestcaseReplayLogType _type;
	private final String _content;

	private static final long serialVersionUID = 1L;
}
