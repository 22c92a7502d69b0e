package com.dalvinia.realbrowsers.model.browsers.ie;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings for driving Internet Explorer, read once from iewebdriver.properties in the
 * configuration folder. Settings missing from the file (or a missing file) take their defaults.
 */
public class IEWebdriverProperties {

	public static synchronized IEWebdriverProperties getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IEWebdriverProperties(new File(SystemProperties.getConfigFileLocation(), FILE_NAME));
		}
		return INSTANCE;
	}

	private IEWebdriverProperties(File file) {
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				_properties.load(in);
			} catch (IOException e) {
				Debug.log.out("IEWebdriverProperties - unable to read " + file.getAbsolutePath(), e);
			}
		}
	}

	/** use the remote instances of ie-servers.txt outside interactive replays (default false) */
	public boolean isUsePreparedInstancePool() {
		return getBoolean("UsePreparedInstancePool", false);
	}

	/** let the driver work with a zoom level other than 100% (default true) */
	public boolean isIgnoreZoomSettings() {
		return getBoolean("IgnoreZoomSettings", true);
	}

	/** clear the cache, cookies and history when a browser starts (default true) */
	public boolean isEnsureCleanSession() {
		return getBoolean("EnsureCleanSession", true);
	}

	/** start IE through CreateProcess, needed for private mode (default true) */
	public boolean isForceCreateProcess() {
		return getBoolean("ForceCreateProcess", true);
	}

	/** start IE in InPrivate mode, so that browsers do not share cookies (default true) */
	public boolean isUsePrivateMode() {
		return getBoolean("UsePrivateMode", true);
	}

	/** the log level of the driver server: FATAL, ERROR, WARN, INFO, DEBUG or TRACE (default WARN) */
	public String getLoggingLevel() {
		return _properties.getProperty("LoggingLevel", "WARN").trim().toUpperCase();
	}

	/** use the 32-bit driver server on 64-bit Windows too (default true) */
	public boolean isForce32bitOn64bitSystems() {
		return getBoolean("Force32bitOn64bitSystems", true);
	}

	/** set TabProcGrowth to 0 while IE is driven (default true) */
	public boolean isZeroTabGrowth() {
		return getBoolean("ZeroTabGrowth", true);
	}

	/** give all security zones the same protected mode while IE is driven (default true) */
	public boolean isChangeProtectedMode() {
		return getBoolean("ChangeProtectedMode", true);
	}

	/** the protected mode given to all zones: true for on (default false) */
	public boolean getProtectedModeValue() {
		return getBoolean("ProtectedModeValue", false);
	}

	/** check (and offer to set) the FEATURE_BFCACHE value IE 11 needs (default true) */
	public boolean isChangeBfCache() {
		return getBoolean("ChangeBfCache", true);
	}

	private boolean getBoolean(String name, boolean default_value) {
		String value = _properties.getProperty(name);
		if (value == null) return default_value;
		return Boolean.parseBoolean(value.trim());
	}

	@Override
	public String toString() {
		return "UsePreparedInstancePool=" + isUsePreparedInstancePool()
			+ "\nIgnoreZoomSettings=" + isIgnoreZoomSettings()
			+ "\nEnsureCleanSession=" + isEnsureCleanSession()
			+ "\nForceCreateProcess=" + isForceCreateProcess()
			+ "\nUsePrivateMode=" + isUsePrivateMode()
			+ "\nLoggingLevel=" + getLoggingLevel()
			+ "\nForce32bitOn64bitSystems=" + isForce32bitOn64bitSystems()
			+ "\nZeroTabGrowth=" + isZeroTabGrowth()
			+ "\nChangeProtectedMode=" + isChangeProtectedMode()
			+ "\nProtectedModeValue=" + getProtectedModeValue()
			+ "\nChangeBfCache=" + isChangeBfCache();
	}

	public static final String FILE_NAME = "iewebdriver.properties";

	private static IEWebdriverProperties INSTANCE;

	private final Properties _properties = new Properties();
}
