package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Watches a browser through its WebDriver: the browser counts as closed when it has no window left
 * or stops answering twice in a row. It asks for the window handles, which (unlike the title)
 * leaves an open JavaScript dialog alone.
 */
public class WebdriverGetTitleMonitor extends BrowserInstanceCloseMonitor {

	public WebdriverGetTitleMonitor(BrowserInstance instance) {
		_instance = instance;
	}

	/**
	 * Takes the driver of the instance, which must be started by now.
	 */
	@Override
	protected void startMonitoring() {
		try {
			_driver = _instance.getDriver();
		} catch (TestcaseFailure e) {
			Debug.log.out("WebdriverGetTitleMonitor - the browser did not start, it cannot be watched", e);
		}
	}

	@Override
	protected boolean isBrowserClosed() {
		if (_driver == null) return false;
		try {
			boolean closed = _driver.getWindowHandles().isEmpty();
			_failures = 0;
			return closed;
		} catch (UnhandledAlertException e) {
			_failures = 0;
			return false;
		} catch (WebDriverException e) {
			_failures++;
			return _failures >= FAILURES_FOR_CLOSED;
		}
	}

	private static final int FAILURES_FOR_CLOSED = 2;

	private final BrowserInstance _instance;
	private volatile WebDriver _driver;
	private int _failures = 0;
}
