/*
 * Supplies Internet Explorer browser instances in one of two ways: a local IEDriverServer process
 * driven through Selenium, or a remote session taken from a pool whose URLs are listed in
 * ie-servers.txt. Before the first tracked driver service starts, the TabProcGrowth and
 * protected-mode registry values are saved and then overwritten. A daemon poller checks every 60
 * seconds and writes the saved values back once no tracked service is still running. A shutdown
 * hook also writes them back. Static helpers check and change the EPM and BFCache settings, and
 * the shared registry state is guarded by the class lock through synchronized static methods.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;
import com.aldelix.browser.InternetExplorer;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.ie.IEWebdriverProperties;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserProcessMonitor;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.registry.CachedParameterValue;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.RegistryType;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverLogLevel;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.os.CommandLine;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.service.DriverService;

public class IEBrowserInstance extends BrowserInstance 
{
	/**
	 * Creates an Internet Explorer browser instance.
	 *  
	 * @param create_monitor	If true, the close monitor will be created. Usually only important for interactive sessions.
	 */
	public IEBrowserInstance(boolean create_monitor)
	{
		// Without a monitor, getCloseMonitor returns null.
		if (create_monitor)
			_monitor = new BrowserProcessMonitor("iexplore.exe");
		Debug.log.out("IEBrowserInstance launching with IEWebdriverProperties:\n----------\n" + IEWebdriverProperties.getInstance() + "\n--------");
	}
	
	public static BrowserInstance createInstance(BrowserContext context)
	{
		// Interactive replay always gets a new local instance with a close monitor. The pool is
		// used only when ie-servers.txt was loaded and the property allows it, and a
		// non-interactive local instance gets no monitor.
		if (context.getReplayMode().equals(ReplayMode.INTERACTIVE) || PREPARED_INSTANCE_POOL == null || ! IEWebdriverProperties.getInstance().isUsePreparedInstancePool())
			return new IEBrowserInstance(context.getReplayMode().equals(ReplayMode.INTERACTIVE));
		// The returned instance takes a pooled remote driver only when its driver is created.
		return PREPARED_INSTANCE_POOL.createInstance();
	}
	
	private static DesiredCapabilities createDesiredCapabilities()
	{
		IEWebdriverProperties properties = IEWebdriverProperties.getInstance();
		// loadPool also uses these capabilities, so local and pooled remote sessions are requested
		// with the same settings.
		DesiredCapabilities caps = DesiredCapabilities.internetExplorer();
		caps.setCapability(InternetExplorerDriver.IGNORE_ZOOM_SETTING, properties.isIgnoreZoomSettings());
		caps.setCapability("ensureCleanSession", properties.isEnsureCleanSession());
		caps.setCapability(InternetExplorerDriver.FORCE_CREATE_PROCESS, properties.isForceCreateProcess());
		if (properties.isUsePrivateMode())
			caps.setCapability(InternetExplorerDriver.IE_SWITCHES, "-private");
		return caps;
	}
	
	@Override
	protected WebDriver createDriver() throws Exception
	{
		// This check comes first because getServerExecutable casts the system to WindowsSystem.
		if (! SystemFactory.getInstance().getSystem().isWindows())
			throw new IllegalArgumentException("IE can only run on Windows");
		// Tells Selenium which IEDriverServer binary to launch, 32-bit or 64-bit.
		System.setProperty("webdriver.ie.driver", getServerExecutable().getAbsolutePath());
		DesiredCapabilities caps = createDesiredCapabilities();
		InternetExplorerDriverService.Builder builder = new InternetExplorerDriverService.Builder();
		builder.withHost("127.0.0.1");
		// Enum.valueOf throws IllegalArgumentException if the configured level does not match a
		// constant name exactly.
		builder.withLogLevel(InternetExplorerDriverLogLevel.valueOf(IEWebdriverProperties.getInstance().getLoggingLevel()));
		try 
		{
			// If the temp file cannot be created, _log_file stays null and captureLogs later
			// reports that no log is available.
			_log_file = File.createTempFile("IEDriverServer", ".log");
		} 
		catch (IOException e) 
		{
			_log_file = null;
			Debug.log.out("IEBrowserInstance.createDriver()", e);
		}
		builder.withLogFile(_log_file);
		_service = builder.build();
		DriverServiceIPv6Fixer.fixForIPv6Localhost(_service);
		// The registry is prepared before the driver starts so that the IE process it launches
		// reads the changed values.
		prepareRegistryForService(_service);
		try 
		{
			return new InternetExplorerDriver(_service, caps);
		} 
		catch (Exception e) 
		{
			// Only failures whose message mentions zoom become a BrowserSetupFailure with
			// localized text; every other exception is rethrown unchanged.
			if (e.getMessage() != null && e.getMessage().contains("zoom"))
				throw new BrowserSetupFailure(TextFactory.getText("BrowserInstance.ie_zoom"), e);
			throw e;
		}
	}
	
	private static synchronized File getServerExecutable()
	{
		// The 64-bit server is used on 64-bit Windows unless the properties force the 32-bit one.
		if (((WindowsSystem)SystemFactory.getInstance().getSystem()).is64bit() && ! IEWebdriverProperties.getInstance().isForce32bitOn64bitSystems())
			return SystemProperties.getUtilsFile("webdriver/IEDriverServer64.exe");
		return SystemProperties.getUtilsFile("webdriver/IEDriverServer.exe");
	}
	
	private static synchronized void prepareRegistryForService(InternetExplorerDriverService service)
	{
		IEWebdriverProperties iewebdriver_propes = IEWebdriverProperties.getInstance();
		// When neither option is enabled, the service is not tracked and the registry is left
		// untouched.
		if (! iewebdriver_propes.isZeroTabGrowth() && ! iewebdriver_propes.isChangeProtectedMode())
			return;
		// The service is tracked before the early return below so the running poller counts it as
		// well.
		ACTIVE_SERVICES.add(service);
		// A non-empty set means an earlier service already saved and overwrote the values;
		// capturing again would store the modified values as the originals.
		if (SAVED_REGISTRY_SETTINGS.size() > 0)
			return;
		try 
		{
			RegistryKey ie_key = null;
			RegistryKey[] zone_key = null;
			try 
			{
				if (iewebdriver_propes.isZeroTabGrowth())
				{			
					RegistryReference ie_ref = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Internet Explorer\\Main");
					ie_key = ie_ref.openKey(3);
					// The original value is captured before it is overwritten so
					// restoreIeProcessSetting can write it back.
					SAVED_REGISTRY_SETTINGS.add(CachedParameterValue.captureValue(ie_ref, ie_key, IE_TAB_PROC_PARAMETER, RegistryType.TYPE_DWORD));
					ie_key.setIntValue(IE_TAB_PROC_PARAMETER, 0);
				}
				if (iewebdriver_propes.isChangeProtectedMode())
				{					
					RegistryReference[] zone_ref = new RegistryReference[4];
					zone_key = new RegistryKey[4];
					// Protected mode on is written as 0 and off as 3.
					int value = iewebdriver_propes.getProtectedModeValue() ? Constants.PROTECTED_MODE_ON : Constants.PROTECTED_MODE_OFF;
					// Applies the value to zones 1 to 4, for example "...\Zones\1" through
					// "...\Zones\4".
					for (int i = 0; i < 4; i++)
					{
						zone_ref[i] = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Zones\\" + (i + 1));
						zone_key[i] = zone_ref[i].openKey(3);
						SAVED_REGISTRY_SETTINGS.add(CachedParameterValue.captureValue(zone_ref[i], zone_key[i], PROTECTED_MODE_KEY, RegistryType.TYPE_DWORD));
						zone_key[i].setIntValue(PROTECTED_MODE_KEY, value);
					}
				}
				// restores the saved registry values once no driver service is running any more
				Thread poller = new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable()
				{
					@Override
					public void run()
					{
						while (true)
						{
							try 
							{
								// An interrupt is only logged; the loop still polls after it.
								Thread.sleep(60000);
							} 
							catch (InterruptedException ie) 
							{
								Debug.log.out("IEBrowserInstance$poller.run() - interrupted between polling cycles", ie);
							}
							// The loop ends only when pollActiveServices has found no running
							// service and the restore succeeded.
							if (! pollActiveServices())
								break;
						}
					}
				}, "IE Registry Restore");
				poller.setPriority(2);
				poller.setDaemon(true);
				// The hook is registered once per JVM, while a new poller starts each time
				// settings are captured again after a restore.
				if (! SHUTDOWN_HOOK_REGISTERED)
				{
					// If the poller already restored the values, the saved set is empty and the
					// hook writes nothing.
					Runtime.getRuntime().addShutdownHook(new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable() 
					{
						@Override
						public void run() 
						{
							try {
								restoreIeProcessSetting();
							} catch (IOException ex) {
								Debug.log.out("IEBrowserInstance - unable to restore IE registry settings");
							}

						}}, "IE Registry Restore Shutdown Hook"));
					SHUTDOWN_HOOK_REGISTERED = true;
				}
				poller.start();
			} 
			finally 
			{
				// The keys are closed whether or not setup succeeded; the poller and the hook do
				// not use them.
				if (ie_key != null)
					ie_key.close();
				if (zone_key != null)
					for (RegistryKey key : zone_key)
						if (key != null)
							key.close();
			}
		} 
		catch (IOException ex) 
		{
			// If an IOException occurs partway through, any steps after the failing one are
			// skipped, including starting the poller. Values captured before the failure stay in
			// the saved set.
			Debug.log.out("IEBrowserInstance - unable to backup or prepare IE TabProcGrowth setting. Manual registry configuration of this setting may be necessary.", ex);						
		}
	}
	
	/**
	 * If a restore throws, clear is skipped, so every saved value stays saved for the next
	 * attempt.
	 */
	synchronized static void restoreIeProcessSetting() throws IOException
	{
		for (CachedParameterValue saved_value : SAVED_REGISTRY_SETTINGS)
			saved_value.restoreValue();
		SAVED_REGISTRY_SETTINGS.clear();
	}
	
	/**
	 * Drops stopped services and returns false only after a successful restore with none left. If
	 * the restore fails it returns true, so the poller retries on the next cycle.
	 */
	synchronized static boolean pollActiveServices()
	{
		Iterator<InternetExplorerDriverService> it = ACTIVE_SERVICES.iterator();
		while (it.hasNext())
		{
			InternetExplorerDriverService service = it.next();
			if (! service.isRunning())
				it.remove();
		}
		if (ACTIVE_SERVICES.isEmpty())
		{
			try 
			{
				restoreIeProcessSetting();
				return false;
			} 
			catch (IOException ex) 
			{
				Debug.log.out("IEBrowserInstance.pollActiveServices - unable to restore IE registry", ex);
			}
		}
		return true;
	}
		
	/**
	 * Each line of the file is one remote URL, and the pool pre-starts sessions for them. The
	 * method returns null when the file is missing or cannot be read.
	 */
	private static RemoteBrowserInstancePool loadPool(File file)
	{
		if (! file.exists())
			return null;
		try
		{
			List<String> lines = FileUtilities.readTextLines(file);
			return new RemoteBrowserInstancePool(lines, createDesiredCapabilities(), true);
		}
		catch (IOException ex)
		{
			Debug.log.out("IEBrowserInstance.loadPool - error reading instance file:", ex);
			return null;
		}		
	}
	
	@Override
	protected String getName()
	{
		return "Internet Explorer";
	}
	
	/**
	 * May be null; see the constructor.
	 */
	@Override
	public BrowserInstanceCloseMonitor getCloseMonitor()
	{
		return _monitor;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.browsers.BrowserInstance#captureLogs(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context)
	{
		List<BrowserTestcaseLog> logs = new ArrayList<>();
		// Only a log file that was created and still exists is attached.
		if (_log_file != null && _log_file.exists())
			logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, _log_file));
		else
			Debug.log.out("IEBrowserInstance.captureLogs() - Unable to capture logs - not available.");
		return logs;
	}
	
	/**
	 * The server process is read through reflection before super.close and the service stop, so it
	 * can still be destroyed afterwards. If _service is null or the field lookup fails,
	 * command_line stays null.
	 */
	@Override
	public synchronized void close()
	{
		/* 
		 * The driver server process is fetched by reflection so that it can be destroyed
		 * below even if stopping the service leaves it running.
		 */
		CommandLine command_line = null;
		try
		{
			Field field = DriverService.class.getDeclaredField("process");
			field.setAccessible(true);
			command_line = (CommandLine)field.get(_service);
		}
		catch (Exception e)
		{
			Debug.log.out("IEBrowserInstance.close()", e);
		}
		super.close();
		if (_service != null)
		{
			try
			{
				_service.stop();
			}
			catch (RuntimeException e)
			{
				// Stops that fail because of an interrupt are not logged.
				if (! (e.getCause() instanceof InterruptedException))
					Debug.log.out("IEBrowserInstance.close()", e);
			}
			finally
			{
				// The process is destroyed only if it is still running after stop.
				if (command_line != null && command_line.isRunning())
					command_line.destroy();
				// Clearing the service makes a second close skip this block.
				_service = null;
			}
		}
	}
	
	/**
	 * A missing value counts as correct, a present value must equal "PMIL", and a failure to open
	 * the key returns false.
	 */
	public static boolean isEpmSettingCorrect()
	{
		try 
		{
			RegistryReference ie_ref = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Internet Explorer\\Main");
			RegistryKey ie_key = ie_ref.openKey(3);
			try
			{
				String value = ie_key.getStringValue(IE_EPM_SETTING);
				return value.equals(IE_EPM_SETTING_CORRECT_VALUE);			
			}
			catch (NoSuchElementException e)
			{
				return true;
			}
			finally
			{
				try 
				{
					ie_key.close();
				} catch (IOException e1) {}
			}
		}
		catch (IOException e) 
		{
			Debug.log.out("IEBrowserInstance.isEpmSettingCorrect()", e);
			return false;
		}		
	}
	
	public static boolean isBfCacheSettingCorrect()
	{
		// Systems other than Windows always pass this check.
		if (! (SystemFactory.getInstance().getSystem() instanceof WindowsSystem))
			return true;
		IEWebdriverProperties iewebdriver_props = IEWebdriverProperties.getInstance();
		// Only the first IE installation found is checked.
		Browser ie = InternetExplorer.findInstallations().get(0);
		Browser.ExtractedVersion version = InternetExplorer.extractVersion(ie.getVersion());
		// Versions below 11.0.0 pass without the registry being read.
		if (! version.atLeast(BFCACHE_MAJOR_VERSION, BFCACHE_MINOR_VERSION, BFCACHE_REVISION_VERSION))
			return true;
		RegistryKey key = null;
		// When changing BFCache is disabled in the properties, the setting is not checked and true
		// is returned.
		if (iewebdriver_props.isChangeBfCache())
		{
			RegistryReference registry_ref = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, getBfCacheKeyName(false));
			try
			{
				key = registry_ref.openKey(1);
				// Only a value of 0 passes; a missing value or a failure to open the key returns
				// false.
				int value = key.getIntValue("iexplore.exe");
				if (value == 0)
					return true;
				Debug.log.out("IEBrowserInstance.isBfCacheSettingCorrect() - the value is set to the wrong value");
				return false;
			}
			catch (IOException e)
			{
				return false;
			}
			catch (NoSuchElementException e)
			{
				return false;
			}
			finally
			{
				if (key != null)
				{
					try 
					{
						key.close();
					} catch (IOException e) {}
				}
			}
		}
		return true;
	}
	
	/**
	 * Writes 0 for iexplore.exe under FEATURE_BFCACHE and creates that key below FeatureControl
	 * when opening it throws NoSuchElementException. Returns false on any IOException. The finally
	 * block closes whichever key is held at that point.
	 */
	public static boolean setBfCacheSetting()
	{
		RegistryReference registry_ref = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, getBfCacheKeyName(false));
		RegistryKey key = null;
		try
		{
			try
			{
				key = registry_ref.openKey(3);
			}
			catch (IOException e)
			{
				return false;
			}
			catch (NoSuchElementException e)
			{
				// the feature key doesn't exist yet - create it below its parent
				try
				{
					registry_ref = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, getBfCacheKeyName(true));
					key = registry_ref.openKey(4);
					// From here on, key refers to the new subkey, and the parent is closed
					// separately.
					RegistryKey parent_key = key;
					key = parent_key.createAndGetSubKey("FEATURE_BFCACHE", false, 3);
					try 
					{
						parent_key.close();
					} 
					catch (IOException e1)
					{}					
				}
				catch (IOException e1)
				{
					return false;
				}
			}
			try 
			{
				key.setIntValue("iexplore.exe", 0);
			}
			catch (IOException e)
			{
				return false;
			}
			return true;
		}
		finally
		{
			if (key != null)
			{
				try 
				{
					key.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * For example, on 64-bit Windows with parent false the result is
	 * "Software\Wow6432Node\Microsoft\Internet Explorer\MAIN\FeatureControl\FEATURE_BFCACHE".
	 */
	private static String getBfCacheKeyName(boolean parent)
	{
		String bit_specific_key_part = "";
		if (((WindowsSystem)SystemFactory.getInstance().getSystem()).is64bit())
			bit_specific_key_part = "Wow6432Node\\";
		String key_name = "Software\\" + bit_specific_key_part + "Microsoft\\Internet Explorer\\MAIN\\FeatureControl";
		if (! parent)
			key_name += "\\FEATURE_BFCACHE";
		return key_name;
	}
	
	/**
	 * Returns the result of deleteValue. A value that is already missing counts as success, and a
	 * failure to open the key returns false.
	 */
	public static boolean setEpmDisabled()
	{
		try 
		{
			RegistryReference ie_ref = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Internet Explorer\\Main");
			RegistryKey ie_key = ie_ref.openKey(3);
			try
			{
				return ie_key.deleteValue(IE_EPM_SETTING);
			}
			catch (NoSuchElementException e)
			{
				return true;
			}
			finally
			{
				try 
				{
					ie_key.close();
				} catch (IOException e1) {}
			}
		}
		catch (IOException e) 
		{
			Debug.log.out("IEBrowserInstance.isEpmSettingCorrect()", e);
			return false;
		}		
	}
	
	/**
	 * Set in createDriver and cleared in close.
	 */
	private InternetExplorerDriverService _service;
	private File _log_file;
	private BrowserProcessMonitor _monitor;

	private static final String IE_TAB_PROC_PARAMETER = "TabProcGrowth";
	private static final String PROTECTED_MODE_KEY = "2500";
	/**
	 * Services that caused registry changes; the poller prunes those that have stopped. Guarded by
	 * the class lock.
	 */
	private static final Collection<InternetExplorerDriverService> ACTIVE_SERVICES = new LinkedList<>();
	/**
	 * Non-empty exactly while the overwritten registry values are waiting to be restored.
	 */
	private static Set<CachedParameterValue<?>> SAVED_REGISTRY_SETTINGS = new HashSet<>();
	private static boolean SHUTDOWN_HOOK_REGISTERED = false;

	/**
	 * Loaded once at class initialization from a path relative to the working directory; null when
	 * the file is absent or unreadable.
	 */
	private static final RemoteBrowserInstancePool PREPARED_INSTANCE_POOL = loadPool(new File("ie-servers.txt"));

	private static final String IE_EPM_SETTING = "Isolation";
	private static final String IE_EPM_SETTING_CORRECT_VALUE = "PMIL";
	
	private interface Constants
	{
		public static final int PROTECTED_MODE_ON = 0x00000000;
		public static final int PROTECTED_MODE_OFF = 0x00000003;
	}
	/**
	 * IE 11.0.0 is the lowest version whose BFCache setting is checked.
	 */
	private static final int BFCACHE_MAJOR_VERSION = 11;
	private static final int BFCACHE_MINOR_VERSION = 0;
	private static final int BFCACHE_REVISION_VERSION = 0;	
}
