/*
 * Starts a PhantomJS process with its WebDriver server on a free loopback port, waits until that
 * port accepts connections, and returns a RemoteWebDriver connected to it. The process and its
 * temporary log file are held in fields shared by start-up, close and captureLogs. A failed
 * start-up and close both stop the process and delete the log; captureLogs hands the log on while
 * it still exists.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * A PhantomJS (headless) browser. PhantomJS is started with its built-in WebDriver server on a
 * free port of 127.0.0.1, and driven through a RemoteWebDriver.
 */
public class PhantomJSBrowserInstance extends BrowserInstance {

	public PhantomJSBrowserInstance(String path) {
		setPath(path);
	}

	@Override
	protected WebDriver createDriver() throws Exception {
		// The port comes from binding port 0 and releasing it again, and PhantomJS is then told to
		// listen on that number.
		int port = findFreePort();
		File log_file = File.createTempFile("phantomjs", ".log");
		ProcessBuilder builder = new ProcessBuilder(getPath(), "--webdriver=127.0.0.1:" + port, "--webdriver-loglevel=INFO");
		builder.redirectErrorStream(true);
		// Standard error is merged into standard output, and both go to the log file that
		// captureLogs later returns.
		builder.redirectOutput(log_file);
		_process = builder.start();
		_log_file = log_file;
		try {
			waitForPort(port);
			return new RemoteWebDriver(new URL("http://127.0.0.1:" + port), DesiredCapabilities.phantomjs());
		} catch (Exception e) {
			// On any start-up failure the process is destroyed and the log deleted before
			// rethrowing, so no PhantomJS process outlives a failed start.
			stopProcess();
			throw e;
		}
	}

	private static int findFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void waitForPort(int port) throws IOException, InterruptedException {
		long end_time = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (true) {
			// A process that has already exited ends the wait at once, reporting its exit code,
			// instead of waiting the full 30 s.
			if (!_process.isAlive()) {
				throw new IOException("PhantomJS exited during start-up with code " + _process.exitValue() + ", see " + _log_file);
			}
			try (Socket socket = new Socket()) {
				// Each attempt waits at most 500 ms to connect. A failed attempt sleeps 100 ms and
				// tries again until START_TIMEOUT_MS has passed.
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end_time) {
					throw new IOException("PhantomJS did not open its WebDriver port " + port + " in time", e);
				}
				Thread.sleep(100);
			}
		}
	}

	@Override
	public synchronized void close() {
		// super.close() runs before the process is destroyed and the log deleted.
		super.close();
		stopProcess();
	}

	private void stopProcess() {
		if (_process != null) {
			_process.destroy();
			_process = null;
		}
		if (_log_file != null) {
			if (!_log_file.delete()) Debug.log.out("PhantomJSBrowserInstance - unable to delete " + _log_file);
			_log_file = null;
		}
	}

	@Override
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
		List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();
		if (_log_file != null && _log_file.exists()) {
			logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, _log_file));
		}
		return logs;
	}

	@Override
	protected String getName() {
		return "PhantomJS";
	}

	private static final long START_TIMEOUT_MS = 30000;

	private Process _process;
	private File _log_file;
}
