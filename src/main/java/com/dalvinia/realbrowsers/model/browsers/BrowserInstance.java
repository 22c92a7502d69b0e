/*
 * Wraps one Selenium WebDriver that is created lazily on the first getDriver call through the
 * subclass's createDriver. That first call also records the starting window handle, which
 * switchToNewWindow and returnToPreviousWindow use together with a stack of entered pop-up
 * handles. The screenshot and HTML helpers return null when no driver exists, and the alert,
 * screenshot and HTML helpers return null or a message text when a dialog is involved. close
 * notifies the optional close monitor first, then quits and clears the driver, so a later
 * getDriver starts a fresh browser.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

public abstract class BrowserInstance {
	
	protected WebDriver _driver;
	
	/**
	 * Any BrowserSetupFailure from createDriver is rethrown unchanged; any other exception is
	 * logged and wrapped with the browser name and the time spent since start.
	 */
	public WebDriver getDriver() throws TestcaseFailure {
		if (_driver == null) {
			long start = System.currentTimeMillis();
			try {
				_driver = createDriver();
			} catch(BrowserSetupFailure bsfe) {
				throw bsfe;
			} catch(Exception e) {
				Debug.log.out("BrowserInstance.getDriver()", e);
				throw new BrowserSetupFailure(TextFactory.getText("BrowserInstance.start_failure", new Object[]{getName(), DateUtil.toSimpleSecondsString(System.currentTimeMillis()-start)}), e);
			}
			// Recorded only when the driver is created, so the base window is the one the browser
			// opened with.
			_base_window_handle = _driver.getWindowHandle();

		}
		
		return _driver;
	}
	
	protected abstract WebDriver createDriver() throws Exception;

	/** quits the driver, if one was started */
	public synchronized void close() {
		if (getCloseMonitor() != null) {
			getCloseMonitor().closingInternally();
		}
		// The finally block clears the driver even when quit fails, and an unreachable browser is
		// ignored silently.
		if (_driver != null) {
			try {
				_driver.quit();
			} catch(UnreachableBrowserException ube) {
			} catch(Exception e) {
				Debug.log.out("BrowserInstance.close()", e);
			} finally {
				_driver = null;
			}
		}
	}
	
	private String _path;
	
	public String getPath() {
		return _path;
	}
	
	public void setPath(String path) {
		_path = path;
	}
	
	public boolean isHighlightEnabled() {
		return true;
	}
	
	/**
	 * Handles of entered pop-ups, newest on top; the base window is never pushed.
	 */
	private Stack<String> _window_stack = new Stack<String>();
	private String _base_window_handle;

	/**
	 * Uses _driver directly, so getDriver must have run first; the first handle that is neither
	 * the base nor already stacked is pushed and focused.
	 */
	public boolean switchToNewWindow() {
		for(String window_handle : _driver.getWindowHandles()) {
			if (!window_handle.equals(_base_window_handle) && !_window_stack.contains(window_handle)) {
				_window_stack.push(window_handle);
				_driver.switchTo().window(window_handle);
				return true;
			}
		}
		return false;
	}
	
	/** switches back to the previous window */
	public boolean returnToPreviousWindow() {
		
		// Example: base B, enter W1 then W2 gives stack [W1, W2]; the first return pops W2 and
		// focuses W1, the second pops W1 and falls back to B, and a third returns false.
		if (_window_stack.size()==0) {
			return false;
		} else {
			_window_stack.pop();
			String window_handle;
			if (_window_stack.size()>0) {
				window_handle = _window_stack.peek();
			} else {
				window_handle = _base_window_handle;
			}
			try {
				_driver.switchTo().window(window_handle);
				return true;
			} catch(Exception e) {
				Debug.log.out("BrowserInstance.returnToPreviousWindow()", e);
				return false;
			}
		}
	}
	
	
	/** returns the message from a javascript alert, or null if no alert is currently present */
	public String getAlertText() {
		try {
			// Unlike the capture methods, this does not check for a missing driver.
			Alert alert = _driver.switchTo().alert();
			return alert.getText();
		} catch(NoAlertPresentException e) {
			return null;
		}
	}

	
	public byte[] captureScreenshot() {
		if (_driver==null) {
			return null;
		}
		// Drivers without screenshot support yield null rather than an error.
		if (_driver instanceof TakesScreenshot) {
			byte[] screenshot = null;
			try {
				screenshot = ((TakesScreenshot)_driver).getScreenshotAs(OutputType.BYTES);
			} catch(UnreachableBrowserException ube) {
				Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because the browser is unreachable");
				return null;
			} catch(UnhandledAlertException e) {
				
				Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because it is blocked by a javascript dialog: "+getAlertText());
				return null;
			} catch(WebDriverException e) {
				Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot for an unexpected reason:", e);	
				return null;
			}

			// Debug aid only: a copy goes to a new temp PNG, and a save failure is logged without
			// losing the returned bytes.
			if (screenshot !=null && _debug_screensthot_to_disk) {
				try {
					File f = File.createTempFile("screenshot", ".png");
					FileUtilities.saveFile(f, screenshot, screenshot.length);
					Debug.log.out("SteppedBrowserVirtualUser.run() - saved screenshot to: "+f.getAbsolutePath());
				} catch(IOException ioe) {
					Debug.log.out("BrowserInstance.captureScreenshot() - unable to save screenshot to disk", ioe);
				}
			}
			return screenshot;
		} else {
			return null;
		}
	}

	protected abstract String getName();

	public String captureHtml() {
		if (_driver == null) {
			return null;
		} else {
			try {
				return _driver.getPageSource();
			} catch(UnhandledAlertException uae) {
				// A page blocked by a dialog yields a fixed message text instead of the page
				// source.
				return TextFactory.getText("UnexpectedAlertFailure.html_capture_message");
			}
		}
	}

	/**
	 * captures any relevant logs, including logs collected by this instance, or copied into this instance.
	 */
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
		Debug.log.out("BrowserInstance.captureLogs() - not implemented for this browser: "+this.getClass().getSimpleName());
		// Default for browsers with no log collection: an empty, immutable list.
		return Collections.emptyList();
	}

	public BrowserInstanceCloseMonitor getCloseMonitor() {
		return null; // not monitored by default
	}
	
	/**
	 * Read once when the class loads.
	 */
	public static boolean _debug_screensthot_to_disk = DebugProperties.getDebugState("BrowserInstance.save_screenshot_to_disk");

	
}
