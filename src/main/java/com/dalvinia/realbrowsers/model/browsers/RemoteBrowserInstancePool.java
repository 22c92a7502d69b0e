/*
 * Keeps a fixed set of remote WebDriver sessions and lends them to BrowserInstance objects. Each
 * instance takes a DriverSpec from the queue when its driver is created and puts it back on close.
 * Entries with a malformed URL, or whose pre-started session fails, are skipped and never enter
 * the queue.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromWebdriver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class RemoteBrowserInstancePool
{
	public RemoteBrowserInstancePool(List<String> urls, DesiredCapabilities dc, boolean prestart_instances)
	{
		// The capacity equals the URL count, so returning specs can never overflow the queue;
		// skipped entries only leave spare capacity.
		_drivers = new ArrayBlockingQueue<DriverSpec>(urls.size());
		for (String url : urls)
		{
			try 
			{
				// With pre-starting, the remote session opens here, so a WebDriverException drops
				// only this entry.
				_drivers.add(new DriverSpec(new URL(url), dc, prestart_instances));
			}
			catch (MalformedURLException mue)
			{
				Debug.log.out("RemoteBrowserInstancePool - invalid entry " + url, mue);
			}
			catch (WebDriverException wde)
			{
				Debug.log.out("RemoteBrowserInstancePool - unable to initialize driver: " + url, wde);
			}
		}
	}
	
	public BrowserInstance createInstance()
	{
		return new BrowserInstance()
		{
			@Override 
			protected WebDriver createDriver()
			{
				if (_driver_spec != null)
					throw new IllegalStateException("Driver already created");
				// remove throws NoSuchElementException when every spec is in use. Calling
				// createDriver twice on one instance is rejected above.
				_driver_spec = _drivers.remove();
				return _driver_spec.getDriver();
			}
			
			@Override
			public synchronized void close()
			{
				// hand the driver back to the pool
				if (_driver_spec != null)
				{
					// Dropping the cached driver means the next borrower opens a fresh remote
					// session from the same URL and capabilities.
					_driver_spec.clearDriver();
					_drivers.add(_driver_spec);
					_driver_spec = null;
				}
				super.close();
			}
			
			@Override
			protected String getName()
			{
				return "RemoteBrowser";
			}
			
			@Override
			public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context)
			{
				List<BrowserTestcaseLog> logs = new ArrayList<>();
				// Reads from the inherited _driver; both driver and browser logs were enabled
				// through loggingPrefs in DriverSpec.
				LogEntries entries = _driver.manage().logs().get(LogType.DRIVER);
				if (entries != null)
					logs.add(new LogCapturedFromWebdriver(BrowserTestcaseReplayLogType.WebDriver, entries, _start_time));
				entries = _driver.manage().logs().get(LogType.BROWSER);
				if (entries != null)
					logs.add(new LogCapturedFromWebdriver(BrowserTestcaseReplayLogType.Browser, entries, _start_time));
				return logs;
			}

			// Set when the instance is created and passed along with each captured log.
			private long _start_time = System.currentTimeMillis();
			private DriverSpec _driver_spec = null;
		};
	}
	
	private static class DriverSpec
	{
		DriverSpec(URL url, DesiredCapabilities caps, boolean prestart)
		{
			_url = url;
			_capabilities = caps;
			// The caller's capabilities object is modified, and every spec shares and re-sets it
			// with the same values.
			caps.setCapability("takesScreenshot", true);
			LoggingPreferences log_prefs = new LoggingPreferences();
			log_prefs.enable(LogType.BROWSER, Level.INFO);
			log_prefs.enable(LogType.DRIVER, Level.INFO);
			caps.setCapability("loggingPrefs", log_prefs);
			caps.setCapability("takesScreenshot", true);
			if (prestart)
				getDriver();
		}
		
		public WebDriver getDriver()
		{
			if (_active_driver == null)
			{
				WebDriver driver = new RemoteWebDriver(_url, _capabilities);
				// The Augmenter adds interfaces to the remote driver according to the capabilities
				// it reports.
				_active_driver = new Augmenter().augment(driver);
			}
			return _active_driver;
		}
		
		public void clearDriver()
		{
			_active_driver = null;
		}
		
		private WebDriver _active_driver = null;
		private final URL _url;
		private final DesiredCapabilities _capabilities;
	}
		
	final Queue<DriverSpec> _drivers;
}
