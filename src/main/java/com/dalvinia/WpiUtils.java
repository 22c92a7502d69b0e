/*
 * Plugin activator that, on start, records configuration, preferences, workspace and bundle
 * locations in SystemProperties, installs a file-and-console logger in the preferences folder,
 * registers classpath locations and the engine version, then moves license work to a daemon thread
 * and schedules a background job. The preferences location must be set before the log folder is
 * derived from it, and the late job may later replace it with the platform state location.
 * Stopping the bundle shuts down the engine configuration manager.
 */
package com.dalvinia;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.LicenseDisabledEvent;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Dictionary;
import java.util.concurrent.atomic.AtomicBoolean;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseMonitor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class WpiUtils extends Plugin {
	
	public static final String ID = "com.dalvinia.util";
	
	private static WpiUtils plugin;
			
	public static WpiUtils getDefault() {
		// No instance yet: constructing one sets plugin as a side effect of the constructor, so
		// the return below sees it.
		if (plugin == null) {
			new WpiUtils();
		}
		return plugin;
	}
	
	public WpiUtils() {
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		String config_path = null;
		String bundlePath = null;
		// If the bundle file cannot be located, config falls back to the working directory and
		// bundlePath stays null, so the utils location below is not set.
		try {
			bundlePath = FileLocator.getBundleFile(this.getBundle()).toString();
			config_path = bundlePath + "/config";
		} catch (Exception ex) {
			config_path = System.getProperty("user.dir") + "/config";
		}
		
		SystemProperties.setConfigFileLocation(config_path);

		// read location where persistent preferences are stored. This information will be used by Debug Trainer File logger in its custom logs
		
		String userHome = System.getProperty("user.home");
		
		// Fallback preferences path, used until the late-init job finds a state location; the log
		// folder below is derived from this value, since that job has not run yet.
		String fallbackPrefs = userHome + "/PeltaNor7/.metadata/.plugins/" + WpiUtils.ID;
		SystemProperties.setPreferencesFileLocation(fallbackPrefs);
		SystemProperties.setWorkspaceLocation(userHome + "/WebPerformance7");
		
		// Get location of the WpiUtils bundle
		if (bundlePath != null)
			SystemProperties.setUtilsLocation(bundlePath);
		
		File logfolder = null;
		
		
		logfolder = new File(SystemProperties.getPreferencesFileLocation());
		// The result of mkdirs is not checked, so logging proceeds even if creation failed.
		if (!logfolder.exists())
			logfolder.mkdirs();
				
		Debug.setLogger( new FileAndConsoleLogger(logfolder) );
		CloudAccounts.initLogFolder(logfolder);
		
		SystemProperties props = SystemProperties.getInstance();
		props.initializeMulticastProperties();
		// The jar name is built from the Bundle-Version header, e.g. version 7.1.0 gives
		// com.dalvinia.util_7.1.0.jar; a missing entry is skipped without logging.
		setClasspathLocation("com.dalvinia.util_" + getPluginVersion() + ".jar", UtilsClasspath.JAR_FILE);
		setClasspathLocation(".", UtilsClasspath.PLUGIN_ROOT);
		
		props.setEngineVersion(getLocalEngineVersion());
		
		VmProperties.initialize();
		
		FeatureFaultLog.checkAndDisableFaults();

		initializeLicenseListeners();
		
		scheduleLateInit();
	}
	
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		EngineConfigurationManager.INSTANCE.shutDown();
	}
	
	private String getPath( String filename )
	{
		Bundle bundle = this.getBundle();
		URL resource = bundle.getEntry( filename );
		String path = null;
		
		// A missing entry or a failed resolve both yield null, the latter after logging.
		if( resource != null )
		{
			try { 
				path = Platform.resolve( resource ).getPath(); 
			}
			
			catch( IOException ioe ) { Debug.log.out( "WpiCore.getFileHandle()", ioe ); }
		}

		return path;
	}	

	/**
	 * Returns the version string of the plugin as specified in the MANIFEST.MF file
	 */
	public String getPluginVersion() {
		Bundle bundle = this.getBundle();
		@SuppressWarnings("unchecked")
		Dictionary<String, String> headers = bundle.getHeaders();
		String str = headers.get("Bundle-Version");
		return str.toString();
	}
		
	/**
	 * Retrieves local version of the PeltaNor engine
	 */
	private synchronized Version getLocalEngineVersion() {
		// Built once from the bundle version; synchronized so concurrent first callers share one
		// Version.
		if (_local_engine_version == null) {
			_local_engine_version = new Version(getPluginVersion());
		}
		return _local_engine_version;
	}
	
	private void setClasspathLocation(String resource, UtilsClasspath symbol) {
		URL location = getBundle().getEntry(resource);
		if (location == null) return;
		try {
			// Converts a bundle URL into a file URL so it can become a File.
			location = FileLocator.toFileURL(location);
			try {
				// A URL that is not a valid URI, such as one with unescaped spaces, falls back to
				// its raw path string.
				File f = new File(location.toURI());
				symbol.setLocalLocation(f);
			} catch (URISyntaxException uri) {
				symbol.setLocalLocation(location.getPath());
			}
		} catch (IOException ex) {
			Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve location for resource", ex);
		}
	}
	
	public void logLicenseCancellation(LicenseDisabledEvent event) {
		final Status status;
		// Locking the event and clearing its stack trace after building the status means each
		// event is logged at most once; a null stack trace marks it as already logged.
		synchronized(event) {
			if (event.getStackTrace() == null) return;
			
			String message = event.getMessage();
			if (message == null) {
				// With no message of its own, the event is described by the serial of its
				// privilege set.
				message = TextFactory.getText("WpiUtils.license_disabled", 
						                      new Object[] {event.getPrivilegeSet().getSerial()});
			}
			
			status = new Status(IStatus.INFO, ID, 1, message, event.getStackTrace());
			event.setStackTrace(null);
		}
		getLog().log(status);
	}
	
	/**
	 * Hooks a dispatcher up to {@link PrivilegeManager} that logs license cancellations,
	 * then initializes the license monitor and listeners from a background daemon thread,
	 * so that waiting for the license broadcast stays off the startup path.
	 */
	private void initializeLicenseListeners() {
		// Prepare special log dispatcher
		final PrivilegeManager.PostponedLicenseDisabledDispatcher logger =
			new PrivilegeManager.PostponedLicenseDisabledDispatcher() {
				public void licenseDisabled(LicenseDisabledEvent evt) {
					// The dispatcher's own handling runs first, then the cancellation is written
					// to the plugin log.
					super.licenseDisabled(evt);
					logLicenseCancellation(evt);
				}
			};
		
		final Runnable license_monitor_initializer = new Runnable() {
			public void run() {
				final PrivilegeManager manager = PrivilegeManager.getInstance();
				try {
					final LicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
					// With no monitor, attaching and announcing are skipped, but
					// DemoConflictMonitor is still set up.
					if (monitor != null) {
						ServerMonitorConfigurationManager.attachLicenseListener(monitor);
						EngineConfigurationManager.attachLicenseListener(monitor);
						manager.announce(monitor);
					} else {
						Debug.log.out("WpiUtils.initializeLicenseListeners() - ControllerLicenseMonitor.getInstance() returned null (likely due to multicast socket error)");
					}
					DemoConflictMonitor.setup();
				} catch (Exception ex) {
					Debug.log.out("WpiUtils.initializeLicenseListeners() - license broadcast failed", ex);
					// Any failure is reported to the manager so it learns that the announcement
					// did not happen.
					manager.licenseAnnouncementFailed(ex);
				}
			}
		};
		
		final ThreadGroup utils_group = ThreadUtils.getWpiUtilsGroup();
		// The logger is registered before the thread starts, so cancellations raised during
		// monitor initialization are already logged.
		PrivilegeManager.getInstance().setLicenseDisabledListener(logger);
		Thread t = new Thread(utils_group, license_monitor_initializer, "License Listener Initializer");
		// As a daemon it cannot keep the JVM alive; its priority is MIN_PRIORITY+3, i.e. 4.
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY+3);
		t.start();
	}
	
	/** Stores detected Trainer version */
	private Version _local_engine_version = null;

	/**
	 * Flag to track if late initialization is done.
	 */
	private final AtomicBoolean lateInitDone = new AtomicBoolean(false);
	
	public static final String REPORT_DIRECTORY = "/config/reports";
	
	private void scheduleLateInit() {
		Job initJob = new Job("WpiUtils late init") {
			protected IStatus run(IProgressMonitor monitor) {
				// compareAndSet lets the platform-specific step run once per plugin instance even
				// if the job runs again.
				if (lateInitDone.compareAndSet(false, true)) {
					finishEclipseSpecificInit();
				}
				return Status.OK_STATUS;
			}
		};
		
		// A system job is kept out of the progress UI.
		initJob.setSystem(true);
		initJob.schedule();
	}
		
	private void finishEclipseSpecificInit() {
		try {
			// On null or on any exception, the fallback preferences location set in start stays in
			// effect.
			IPath prefs_location = this.getStateLocation();
			if (prefs_location != null) {
				SystemProperties.setPreferencesFileLocation(prefs_location.toString());
				Debug.log.out("WpiUtils: Platform-dependent initialization completed successfully (keeping PeltaNor7 workspace)");
			} else {
				Debug.log.out("WpiUtils: getStateLocation() returned null, keeping fallback preferences location");
			}
		}
		catch (Exception e) {
			Debug.log.out("WpiUtils: Late initialization failed, using fallback locations", e);
		}
	}	
}
