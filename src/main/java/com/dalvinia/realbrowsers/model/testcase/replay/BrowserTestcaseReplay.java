package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.steps.ToStepID;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What happened during one run of a browser testcase: the events, the logs captured from the
 * browser, and the screenshots and page sources captured when steps failed. Screenshots and page
 * sources are kept as files in a folder of their own, which {@link #deleteResources()} removes.
 */
public class BrowserTestcaseReplay implements Serializable {

	public synchronized void recordEvent(BrowserTestcaseEvent event) {
		_events.add(event);
	}

	/**
	 * @return a copy of the events, oldest first
	 */
	public synchronized List<BrowserTestcaseEvent> getEvents() {
		return new ArrayList<BrowserTestcaseEvent>(_events);
	}

	/**
	 * @return the events that report errors, oldest first; empty for a successful replay
	 */
	public synchronized List<BrowserTestcaseEvent> getErrors() {
		List<BrowserTestcaseEvent> errors = new ArrayList<BrowserTestcaseEvent>();
		for (BrowserTestcaseEvent event : _events) {
			if (event.getType().isError()) errors.add(event);
		}
		return errors;
	}

	public synchronized void addLogs(Collection<BrowserTestcaseLog> logs) {
		_logs.addAll(logs);
	}

	/**
	 * Keeps a screenshot (PNG) taken at the given step.
	 */
	public synchronized void saveScreenshot(ToStepID step, byte[] png) {
		saveResource(step, ".png", png);
	}

	/**
	 * Keeps the page source captured at the given step.
	 */
	public synchronized void saveHtml(ToStepID step, String html) {
		saveResource(step, ".html", html.getBytes(StandardCharsets.UTF_8));
	}

	private void saveResource(ToStepID step, String extension, byte[] content) {
		try {
			if (_resource_folder == null) {
				_resource_folder = Files.createTempDirectory("browser-replay").toFile();
			}
			File file = new File(_resource_folder, step.toStepID() + extension);
			Files.write(file.toPath(), content);
		} catch (IOException e) {
			Debug.log.out("BrowserTestcaseReplay.saveResource() - unable to save the capture", e);
		}
	}

	/**
	 * Deletes the captured screenshots and page sources from disk.
	 */
	public synchronized void deleteResources() {
		if (_resource_folder != null) {
			File[] files = _resource_folder.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			_resource_folder.delete();
			_resource_folder = null;
		}
	}

	private final List<BrowserTestcaseEvent> _events = new ArrayList<BrowserTestcaseEvent>();
	private final List<BrowserTestcaseLog> _logs = new ArrayList<BrowserTestcaseLog>();
	private File _resource_folder;

	private static final long serialVersionUID = 1L;
}
