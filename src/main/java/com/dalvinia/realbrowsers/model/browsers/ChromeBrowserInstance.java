/*
 * Chrome version of BrowserInstance. createInstance hands out an instance from a remote pool
 * loaded once at class load from chrome-servers.txt in the working directory, unless the replay
 * mode is interactive or no pool was loaded. Otherwise a local instance's createDriver starts a
 * chromedriver service from the utils folder, logging into the profile folder. It passes
 * capabilities built from the BrowserContext: binary, headless flags on a display-less Linux,
 * profile, recording extension, window size and download preferences. captureLogs gathers the
 * driver and browser log files from the profile folder, and the close monitor is created once per
 * instance and then reused.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Must be created via {@link #createInstance(String, BrowserContext)}, which may return a pooled instance.
 */
public class ChromeBrowserInstance extends BrowserInstance {

	private BrowserContext _context;
	
	public static BrowserInstance createInstance(String application_path, BrowserContext context) {
		// The replay mode must be non-null, since equals is called on it; interactive runs always
		// get a local browser.
		if (!context.getReplayMode().equals(ReplayMode.INTERACTIVE) && PREPARED_INSTANCE_POOL != null) {
			return PREPARED_INSTANCE_POOL.createInstance();
		} else {
			return new ChromeBrowserInstance(application_path, context);
		}
	}
	
	private ChromeBrowserInstance(String application_path, BrowserContext context) {
		setPath(application_path);
		_context = context;
	}

	
	/**
	 * Returns null when the context has no profile folder, and the driver then runs without a log
	 * file.
	 */
	private File getDriverLogLocation() {
		if (_context.getUserProfileLocation()==null) {
			return null;
		}
		return new File(_context.getUserProfileLocation(), "chromedriver.log");
	}
	
	
	@Override
	protected WebDriver createDriver() {
		
		// Set again on every driver creation. Systems other than Windows find the driver as
		// webdriver/chromedriver in the utils folder.
		System.setProperty("webdriver.chrome.driver", getPath());
		File driverExecutable = null;
		// Only the executable name differs by platform: chromedriver.exe on Windows, chromedriver
		// elsewhere.
		iSystem curSystem = SystemFactory.getInstance().getSystem();
		if (curSystem.isWindows()) {
			driverExecutable = SystemProperties.getUtilsFile("webdriver/chromedriver.exe");
		} else {
			driverExecutable = SystemProperties.getUtilsFile("webdriver/chromedriver");
		} 

		ChromeDriverService.Builder builder = new ChromeDriverService.Builder()
				.usingDriverExecutable(driverExecutable)
				.usingAnyFreePort();
		File logFile = getDriverLogLocation();
		if (logFile != null) {
			builder = builder.withLogFile(logFile);
		}
		ChromeDriverService service = builder.build();
		DriverServiceIPv6Fixer.fixForIPv6Localhost(service);
		// Passing false makes the browser use the context's own profile folder rather than the
		// pool's incognito setup.
		return new ChromeDriver(service, createDesiredCapabilities(false, getPath(), _context));

	}

	/**
	 * With separate_user_account false the context must be non-null, because its profile location
	 * is read; the pool passes true and a null context, which avoids that read.
	 */
	private static DesiredCapabilities createDesiredCapabilities(boolean separate_user_account, String application_path, BrowserContext context) {
		ChromeOptions options = new ChromeOptions();
		if (application_path != null) {
			options.setBinary(application_path);
		}

		options.addArguments("--test-type");
		// Matches only Linux with no DISPLAY variable set.
		if (SystemFactory.getInstance().getSystem().isLinux() && System.getenv("DISPLAY") == null) {
			// no display (a server, often run as root): headless, unsandboxed, nothing fetched in the background
			options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
					"--disable-component-update", "--disable-sync", "--no-first-run");
		}
		if (separate_user_account) {
			options.addArguments("-incognito");
			options.addArguments("--user-data-dir=");
		} else {
			if (context.getUserProfileLocation() != null) {
				options.addArguments("--user-data-dir=" + context.getUserProfileLocation().getAbsolutePath());
			}
		}
		// The null check covers the pool case, where no context exists.
		if (context != null && context.getRecordingExtensionPath()!=null) {
			options.addArguments("--load-extension="+context.getRecordingExtensionPath());
		}

		options.addArguments(INITIAL_WINDOW_SIZE_ARGUMENT);

		options.setExperimentalOption("prefs", getPreferenceFileSettings(context));

		// Options go under the "chromeOptions" capability key.
		DesiredCapabilities capabilities = DesiredCapabilities.chrome();
		capabilities.setCapability("chromeOptions", options);
		return capabilities;
	}

	/**
	 * Example: a downloads folder /tmp/dl gives {"download": {"prompt_for_download": false,
	 * "default_directory": "/tmp/dl"}}; without a context or folder the map stays empty.
	 */
	private static Map<String, Object> getPreferenceFileSettings(BrowserContext context) {
		Map<String, Object> prefs = new HashMap<String, Object>();
		if (context != null && context.getDownloadsFolder() != null) {
			Map<String, Object> download_prefs = new HashMap<String, Object>();
			prefs.put("download", download_prefs);
			download_prefs.put("prompt_for_download", false);
			String download_path = context.getDownloadsFolder().getAbsolutePath();
			download_prefs.put("default_directory", download_path);
		}
		return prefs;
	}

	public static final int DEFAULT_WIDTH = 1280;
	public static final int DEFAULT_HEIGHT = 1024;

	/**
	 * Yields "--window-size=1280,1024". Being a compile-time constant, it is available even while
	 * the pool is built during static initialisation.
	 */
	public static final String INITIAL_WINDOW_SIZE_ARGUMENT = "--window-size="+DEFAULT_WIDTH+","+DEFAULT_HEIGHT;

	/**
	 * A missing or unreadable file yields null, which makes createInstance fall back to local
	 * instances; the file's text lines are passed to the pool as they are.
	 */
	private static RemoteBrowserInstancePool loadPool(File instance_file) {
		if (!instance_file.exists()) {
			return null;
		} else {
			try {
				List<String> lines = FileUtilities.readTextLines(instance_file);
				return new RemoteBrowserInstancePool(lines, createDesiredCapabilities(true, null, null), false);
			} catch(IOException ex) {
				Debug.log.out("ChromeBrowserInstance.loadPool - error reading instance file:", ex);
				return null;
			}
		}
	}

	/**
	 * Built once at class load; relative, so it resolves against the working directory.
	 */
	private static final RemoteBrowserInstancePool PREPARED_INSTANCE_POOL = loadPool(new File("chrome-servers.txt")); // use generated servers

	@Override
	protected String getName() {
		return "Chrome";
	}
	
	@Override
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
		List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();
		File driver_log_file = getDriverLogLocation();
		if (driver_log_file !=null && driver_log_file.exists()) {
			logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, driver_log_file));
		}
		
		// The browser log is looked up through the execution context's browser context, not the
		// one this instance was created with.
		File profile_folder = context.getBrowserContext().getUserProfileLocation();
		if (profile_folder != null && profile_folder.exists()) {
			File browser_file = new File(profile_folder, "chrome_debug.log");
			if (browser_file.exists()) {
				logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser, browser_file));
			}
		}
	
		return logs;
	}

	@Override
	public BrowserInstanceCloseMonitor getCloseMonitor() {
		// Created on first use so close and later callers share a single monitor per instance.
		if (_monitor == null) {
			_monitor = new WebdriverGetTitleMonitor(this);
		}
		return _monitor;
	}
	private BrowserInstanceCloseMonitor _monitor = null;

}
