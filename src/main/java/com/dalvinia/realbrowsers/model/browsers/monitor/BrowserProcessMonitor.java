package com.dalvinia.realbrowsers.model.browsers.monitor;

import java.io.File;
import java.util.Optional;

/**
 * Watches the processes of a browser by executable name (e.g. "iexplore.exe"): the browser counts
 * as closed when, after such a process was seen, none is left.
 */
public class BrowserProcessMonitor extends BrowserInstanceCloseMonitor {

	public BrowserProcessMonitor(String executable_name) {
		_executable_name = executable_name;
	}

	@Override
	protected boolean isBrowserClosed() {
		boolean running = ProcessHandle.allProcesses().anyMatch(process -> isBrowserProcess(process));
		if (running) {
			_seen_running = true;
			return false;
		}
		return _seen_running;
	}

	private boolean isBrowserProcess(ProcessHandle process) {
		Optional<String> command = process.info().command();
		return command.isPresent() && new File(command.get()).getName().equalsIgnoreCase(_executable_name);
	}

	private final String _executable_name;
	private boolean _seen_running = false;
}
