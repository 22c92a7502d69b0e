package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;

/**
 * Firefox-specific browser instance. Drivers are created through the static synchronized
 * createDriver, so only one Firefox launch runs at a time across all instances.
 */
public class FirefoxBrowserInstance extends BrowserInstance {
	
	public FirefoxBrowserInstance(String path, BrowserContext context) {
		_context = context;
		setPath(path);
	}
	
	@Override
	protected WebDriver createDriver() {
		return createDriver(_context, getPath());
	}
	
	/**
	 *	Creates a Firefox driver instance. This must wait until the last time
	 *	that an instance was created before it can go. This makes sure to 
	 *	execute the driver constructors one at a time. Launch start and end
	 *	times are recorded in the FirefoxLaunchTracker.
	 *	
	 *	@param context					Application context behavior.
	 *	@param path						Path to the Firefox binary when on 
	 *										Windows and Linux. On Mac it must be
	 *										the Firefox.app "package" or folder. 
	 */
	public synchronized static WebDriver createDriver(BrowserContext context, String path) {
		// The finally block records a launch end even when the driver constructor throws, so every
		// recorded start gets a matching finish in the tracker.
		try {
			FirefoxLaunchTracker.getInstance().recordBrowserLaunchStart(System.currentTimeMillis());
			
			FirefoxProfile profile = new FirefoxProfile();

			
			if (SystemFactory.getInstance().getSystem().isOSX()) {
				// On OS X the configured path is the .app folder, so the executable inside it is
				// appended. For example, "/Applications/Firefox.app" becomes
				// "/Applications/Firefox.app/Contents/MacOS/firefox-bin". Only the local parameter
				// changes; the stored path does not.
				path += "/Contents/MacOS/firefox-bin";
			}
			
			return new FirefoxDriver(new FirefoxOptions().setBinary(new FirefoxBinary(new File(path))).setProfile(profile));
		}
		finally {
			FirefoxLaunchTracker.getInstance().recordBrowserLaunchEnd(System.currentTimeMillis());
		}
	}


	/**
	 * Uses a monitor that checks the browser through the WebDriver title. 
	 */
	@Override
	public BrowserInstanceCloseMonitor getCloseMonitor(){
		// Created on the first call; later calls return the same monitor.
		if (_monitor == null){
			_monitor = new WebdriverGetTitleMonitor(this);
		}
		return _monitor;
	}
	
	@Override
	protected String getName() {
		return "Firefox";
	}
	
	
	/** 
	 * Transfer the logs
	 */
	@Override
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context){
		File profile_folder = getProfileFolder();
		// Without a profile folder the logs come from the base class instead.
		if(profile_folder==null){
			return super.captureLogs(context);
		}
		List<BrowserTestcaseLog> logs=new ArrayList<BrowserTestcaseLog>();
		
		// Each log file is optional. A missing file is left out, so the returned list may be
		// empty.
		File driver_log_file =FileUtilities.findFileStartingWith(profile_folder,"driver_log");
		if(driver_log_file!=null && driver_log_file.exists()){
			logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver,driver_log_file));
		}
		
		File browser_log_file =FileUtilities.findFileStartingWith(profile_folder,"browser_log");
		if(browser_log_file!=null && browser_log_file.exists()){
			logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser,browser_log_file));
		}
		return logs;
	}
	
	/** Uses internal driver fields, read by reflection, to find the
	 * profile folder that holds the log files.
	 */
	private File getProfileFolder(){
		try{
			// This depends on _driver being a FirefoxDriver and on its internal "connection" and
			// "profileDir" fields. Any failure is caught and logged, and null is returned.
			Object executor = ((FirefoxDriver)_driver).getCommandExecutor();
			Field connection_field = executor.getClass().getDeclaredField("connection");
			connection_field.setAccessible(true);
			Object connection = connection_field.get(executor);
			Field profileDir_field =  connection.getClass().getDeclaredField("profileDir");
			profileDir_field.setAccessible(true);
			Object profileDir = profileDir_field.get(connection);
			return (File) profileDir;
			
		}catch(Exception e){
			Debug.log.out("FirefoxBrowserInstance.getProfileFolder() - Unable to extract the profile location",e);
		}
		return null;
	}
	
	private BrowserContext _context;
	private BrowserInstanceCloseMonitor _monitor=null;


}
