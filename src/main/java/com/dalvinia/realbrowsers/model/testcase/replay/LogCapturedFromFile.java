package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A log read from a file. The content is read at once, because the file (e.g. in a browser
 * profile) may be gone later.
 */
public class LogCapturedFromFile implements BrowserTestcaseLog {

	public LogCapturedFromFile(BrowserTestcaseReplayLogType type, File file) {
		_type = type;
		_file_name = file.getName();
		String content;
		try {
			content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Debug.log.out("LogCapturedFromFile - unable to read " + file.getAbsolutePath(), e);
			content = "";
		}
		_content = content;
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
		return _type + " (" + _file_name + ")";
	}

	private final BrowserTestcaseReplayLogType _type;
	private final String _file_name;
	private final String _content;

	private static final long serialVersionUID = 1L;
}
