/*
 * Holds application-wide settings in one Properties table that every caller reaches through
 * getInstance. On first use it is loaded from system.properties in the preferences folder, or from
 * an older file name if that file is missing. Typed getters read a string key through private
 * helpers that parse ints, longs, floats, booleans, durations, dates and string arrays, and fall
 * back to a default when the key is absent or unparsable; setters write the string form back.
 * Changes stay in memory until save() writes the whole table and narrows the file's permissions.
 * Some values are cached in fields, including the engine version, default ports and website URLs,
 * and several getters migrate legacy keys or stored credentials in place.
 */
package com.aldelix.trainer.model;

import com.aldelix.crypto.Base64;
import com.aldelix.trainer.controller.engines.EngineVersionFile;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.CredentialEncryptor;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.WpiUtils;
import com.dalvinia.net.PortTester;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.TranslationHelper;
import com.dalvinia.util.Version;
import com.dalvinia.vm.VmProperties;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jtools.net.MulticastProperties;

// This is the persistent properties for the tool,
// and moreover these are properties for the
// entire tool, not per session.
public class SystemProperties extends Properties
{
	/**
	 * This is a singleton class.
	 * Get the one-and-only instance of this class.
	 */
	public static synchronized SystemProperties getInstance()
	{
		// Builds and loads the shared instance on the first call only; later calls return the same
		// object. The method is synchronized, so two threads that arrive together on first use
		// cannot each build and restore a separate table. After that only replaceInstance changes
		// which object is returned.
		if (_prop == null)
		{
			_prop = new SystemProperties();

			// Try to restore the settings from disk, if they are available.
			try
			{
				// restore already falls back from the current file name to the older one, and logs
				// when neither exists. Only other I/O failures reach this catch. The instance is
				// still returned with whatever keys were loaded, and the typed getters then supply
				// their defaults.
				_prop.restore();
			}
			catch (java.io.IOException e)
			{
				com.aldelix.util.Debug.log.out(TextFactory.getText("SystemProperties.not_found", new Object[] {DEFAULT_FILENAME}));
			}
		}

		return _prop;
	}

	
	//--------------------------------------
	// Software version
	//--------------------------------------

	/**
	 * @return The software version: the SoftwareVersionOverride property if set,
	 *    otherwise the plugin version, falling back to the engine version.
	 */
	public Version getSoftwareVersion() 
	{
		// Precedence is the override key, then the plugin version, then the engine version. For
		// example, with no override and a plugin version of "0.0.0", the plugin value counts as
		// unset and the engine version's string form is parsed instead.
		String version_override = getProperty("SoftwareVersionOverride");
	    if (version_override != null)
			return new Version(version_override);

	    try
	    {
			String pluginVersion = WpiUtils.getDefault().getPluginVersion();
			if ("0.0.0".equals(pluginVersion))
				return new Version(getEngineVersion().toString());
			else
				return new Version(pluginVersion);
	    }
	    catch (Throwable e)
	    {
	    	// Throwable is caught rather than Exception, so errors raised while reaching the
	    	// plugin layer also fall back to the engine version instead of propagating.
	    	return new Version(getEngineVersion().toString());
	    }
	}

	/*
	 * Simulates being run with a different version string.
	 */
	public void setSoftwareVersionOverride(String version_string)
	{
		// Stored in the table like any other key, so after a save it also applies in later runs
		// until it is removed.
		setProperty("SoftwareVersionOverride", version_string);
	}

	//--------------------------------------
	// Upgrade management
	//--------------------------------------

	/*
	 * True if the version recorded as last run is older than the current version.
	 * The first call records the current version as the last version run.
	 */
	public boolean isFirstTimeRunningCurrentVersion()
	{		
		// The stored version is read, and the current one written, only on the first call in a
		// run. The field keeps the old value, so later calls in the same run give the same answer
		// even though the table now holds the new version.
		if (_last_version_run == -1)
		{
			_last_version_run = getIntProperty(LAST_VERSION_RUN, 0);
			setProperty(LAST_VERSION_RUN, Integer.toString(CurrentLicenseVersion.get()));
		}     

        // Worked case: stored 5000 and current 6000. The first call records 6000 and returns true,
        // and so does every later call in this run. If the table is saved, the next run reads 6000
        // and gets false. A missing key reads as 0, so with no stored value any positive current
        // version counts as newer.
        if (_last_version_run < CurrentLicenseVersion.get())
			return true;        
		return false;
	}

	/**
	 * -1 means the stored version has not yet been read in this run.
	 */
	private int _last_version_run = -1;
	private static final String LAST_VERSION_RUN = "LastVersionRun";
	
   //--------------------------------------
   // Data source management
   //--------------------------------------

	public static final String USE_DATA_SOURCES = "UseDataSources";
	public static final String CLEAR_DATA_SOURCES_ON_OPEN = "ClearDataSourcesOnOpen";

	/**
	 * Whether virtual users use data sources during playback.
	 */
   public void setVirtualUserRunWithDatasources(boolean useDataSources)
   {
        setBooleanProperty(USE_DATA_SOURCES, useDataSources);
	}

	public boolean getVirtualUserRunWithDatasources()
	{
	    // Defaults to true. Because the boolean helper treats any stored text other than "true" as
	    // false, only a key that is present can turn data sources off.
	    return (getBooleanProperty(USE_DATA_SOURCES, true));
	}

	/*
	 * Clear existing datasources on open; false by default.
	 */

	public boolean isClearDatasourcesOnOpenEnabled()
	{
		// Any stored value other than "true" (case ignored, spaces trimmed) leaves clearing
		// disabled.
		return getBooleanProperty(CLEAR_DATA_SOURCES_ON_OPEN, false);
	}

	public void setClearDatasourcesOnOpen(boolean clear)
	{
		setBooleanProperty(CLEAR_DATA_SOURCES_ON_OPEN, clear);
	}

	public boolean willSaveRepositoryOnApplicationShutdown()
	{
		// Defaults to true. setSaveRepositoriesOnApplicationShutdown writes the same key.
		return getBooleanProperty(SAVE_REPOSITORIES_ON_SHUTDOWN, true);
	}

	//
	// Utils Location
	//

	public static void setUtilsLocation(String location)
	{			
	    // Held in a static field, so the location applies to every instance and to every later
	    // getUtilsFile call. Passing null brings back the working-directory base.
	    UTILS_LOCATION = location;
	}
	 
	public static java.io.File getUtilsFile(String path)
	{
	    // With no location set, paths resolve against "." (the process working directory). For
	    // example, getUtilsFile("bin/tool") gives ./bin/tool.
	    String base = ".";
		if (UTILS_LOCATION != null)
		   base = UTILS_LOCATION;
		
	    return new java.io.File(base, path);
	}
	
	private static String UTILS_LOCATION = null;

	//--------------------------------------
	// Properties
	//--------------------------------------

	public static final String SAVE_REPOSITORIES_ON_SHUTDOWN = "SaveRepositoriesOnShutdown";
	public static final String DUMB_CONTROLLER_MODE = "DumbControllerMode";
	public static final String ENGINE_VERSION_OVERRIDE_PROP = "EngineVersionOverride";
    /**
     * Cache for getEngineVersion. It is null until first resolved, and setEngineVersion replaces
     * it only while no override key is set.
     */
    private Version _engine_version;

    // Engine version upgrade support
    public static final String AGENT_MINIMUM_UPGRADE_VERSION = "AgentMinimumUpgradeVersion";
    private static final String UPGRADE_FILE_TEMP_FOLDER = "UpgradeFileTempFolder";
    public static final String SERVER_AGENT_BYPASS_VERSION_CHECK = "ServerAgentBypassVersionCheck";
    public static final String LOAD_ENGINE_BYPASS_VERSION_CHECK = "LoadEngineBypassVersionCheck";
    /**
     * Used both as a class-path resource name (with a leading slash added) and as a path relative
     * to the working directory.
     */
    public static final String ENGINE_VERSION_FILE = "com.dalvinia.util/version.txt";
    public static final String ENGINE_JAR_FILE = "com.dalvinia.util/com.dalvinia.util.jar";
    public static final String REMOTE_AGENT_BYPASS_VERSION_UPGRADE_CHECK = "RemoteAgentBypassVersionUpgradeCheck";
    
    private static final String RECORD_NETWORK_ERRORS = "RecordNetworkErrors";
    private static final String ENABLE_SNI_RECORDING = "EnableSNIDuringRecording";
    private static final String TCP_SOCKET_RECEIVE_WINDOW_OVERRIDE = "TCPSocketReceiveWindowOverride";
    private static final String STREAMING_ENABLED = "StreamingEnabled";

    private static final String VU_RESET_ON_EXTRACTOR_ERROR = "VirtualUserResetOnExtractorError";

    private static final String VU_PARALLEL_MODE = "VirtualUserParallelMode";
    private static final String VU_STOP_TIMEOUT = "VirtualUserStopTimeout";
    private static final String VU_SERVER_CONNECTION_HANDLER_CACHING = "VuServerConnectionHandlerCaching";

    private static final String PORT_PROP = "Port";
    
    //--------------------------------------
    // File management
    //--------------------------------------
   
    public void setSaveRepositoriesOnApplicationShutdown(boolean save)
    {
        setBooleanProperty(SAVE_REPOSITORIES_ON_SHUTDOWN, save);
    }
    
    public static void setPreferencesFileLocation(String location)
    {
       // Static and shared by all instances. getFile reads it for both save and restore, so it has
       // to be set before the first getInstance call for the settings to load from the new folder.
       PREFS_FILE_LOCATION = location;
    }
   
    public static String getPreferencesFileLocation()
    {
       return PREFS_FILE_LOCATION;
    }
   
    public static String getPreferencesFile(String name)
    {
       // A plain string join with the platform separator. No check is made that the location is
       // set.
       return PREFS_FILE_LOCATION + java.io.File.separator + name;
    }
    
    public static void setConfigFileLocation(String location)
    {
	   	// Each change is logged, so the config folder in effect can be traced from the log.
	   	Debug.log.out("Set config file location to: " + location);
        CONFIG_FILE_LOCATION = location;
    }
    
    public static String getConfigFileLocation()
    {
       // The default "config/" is put back only when the location has been cleared to null.
       // getConfigFile, getConfigFilePathName and the one-argument form read the field directly
       // and do not apply this default.
       if (CONFIG_FILE_LOCATION == null)
          CONFIG_FILE_LOCATION = DEFAULT_CONFIG_LOCATION;
           
       return CONFIG_FILE_LOCATION;
    }

	public static String getConfigFile(String name)
	{
		// Joins location and name with the platform separator, using the field as it stands.
		return CONFIG_FILE_LOCATION + java.io.File.separator + name;
	}

	public static String getConfigFilePathName(String folder, String filename)
	{
		// Builds location, folder and file name, each joined with the platform separator.
		return CONFIG_FILE_LOCATION + java.io.File.separator + folder + java.io.File.separator + filename;
	}

  	/*
   * Last char is a slash
   */
  public static String getConfigFileLocation(String subdir)
  {
     // Unlike the other joins, no separator is placed between the location and subdir, so the
     // location has to end with one already. The default "config/" with "html" gives "config/html"
     // plus the platform separator.
     return CONFIG_FILE_LOCATION + subdir + java.io.File.separator;
  }

  /*
   * Files in the given config subfolder, or an empty array if there is no such folder
   */
  public static File[] getConfigFilesInFolder(String subdir)
  {
     File folder = new File(getConfigFileLocation(subdir));
     // Checking isDirectory as well as exists means a plain file with the folder's name also gets
     // the empty array, instead of the null that listFiles returns for a file that is not a
     // directory.
     if(folder.exists() && folder.isDirectory())
     {
        return folder.listFiles();
     }
     
     return new File[0];
  }  
      
   public static void setWorkspaceLocation(String location)
   {
        WORKSPACE_LOCATION = location;
   }
    
   public static String getWorkspaceLocation()
   {
		return WORKSPACE_LOCATION;
   }
    
   public static String getDetectionRulesLocation()
   {
       // Builds <workspace>/config/DetectionRules with the platform separator. It depends on
       // setWorkspaceLocation having been called, because the field starts as null.
       return WORKSPACE_LOCATION + File.separator + "config" + File.separator + "DetectionRules"; 
   }
	  
   public static String getApplicationDirectory()
   {
		// A value such as "file:/opt/app/" becomes "/opt/app/" by dropping the five-character
		// scheme prefix. A value without the prefix is returned unchanged.
		String strDir = System.getProperty("eclipse.home.location");
		if (strDir.startsWith("file:"))
			strDir = strDir.substring(5);

		return strDir;
  }
   
    //--------------------------------------

	public void setDumbControllerMode(boolean b)
	{
		setBooleanProperty(DUMB_CONTROLLER_MODE, b);
	}

	public boolean getDumbControllerMode()
	{
		// Defaults to false. Only a stored "true" enables the mode.
		return getBooleanProperty(DUMB_CONTROLLER_MODE, false);
	}

    /**
     * Update the engine version cached in memory.
     * Ignored while the engine version override property is set.
     *
     * @param engine_version
     */
    public void setEngineVersion(Version engine_version)
    {
        // While the override key is set, the cached value is left alone, so getEngineVersion keeps
        // reporting the override once it has been resolved.
        if (getProperty(ENGINE_VERSION_OVERRIDE_PROP) != null)
            return;

        _engine_version = engine_version;
    }

	/**
	 * The version of the server engine.
	 *
	 * @return
	 *    The engine version, or 0.0.unknown if it cannot be determined.
	 */
	public Version getEngineVersion()
	{
        // A cached value counts as unresolved when it is absent or equals "0.0.0" or
        // "0.0.unknown". The failure marker set further down is therefore tried again on every
        // call rather than cached for good.
        boolean needsResolution = _engine_version == null ||
                "0.0.0".equals(_engine_version.toString()) ||
                "0.0.unknown".equals(_engine_version.toString());

        if (needsResolution)
        {
            // Resolution order is the override key, then the version file bundled as a class-path
            // resource, then the same relative path on disk. Each later step runs only if the
            // earlier ones left no usable value.
            _engine_version = getVersionProperty(ENGINE_VERSION_OVERRIDE_PROP);

            if (_engine_version == null ||
                    "0.0.0".equals(_engine_version.toString()) ||
                    "0.0.unknown".equals(_engine_version.toString()))
            {
                // read the version from version.txt in the com.dalvinia.util resources
                String resourcePath = "/" + ENGINE_VERSION_FILE;

                System.out.println("SystemProperties.getEngineVersion: Attempting to load " + resourcePath);

                try (InputStream is = SystemProperties.class.getResourceAsStream(resourcePath))
                {
                    System.out.println("SystemProperties.getEngineVersion: InputStream is " + (is == null ? "NULL" : "FOUND"));
                    if (is != null)
                    {
                        // Only the bytes returned by this single read, at most 1024, are decoded
                        // as UTF-8, trimmed of surrounding whitespace and line breaks, and parsed.
                        byte[] bytes = new byte[1024];
                        int len = is.read(bytes);
                        if (len > 0)
                        {
                            String content = new String(bytes, 0, len, StandardCharsets.UTF_8).trim();
                            System.out.println("SystemProperties.getEngineVersion: Read content: " + content);
                            _engine_version = EngineVersionFile.fromVersionString(content);
                            System.out.println("SystemProperties.getEngineVersion: Parsed version: " + _engine_version);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure here, including one thrown while parsing the content, is only
                    // printed. The filesystem step then runs if nothing was assigned.
                    System.out.println("SystemProperties.getEngineVersion: Exception reading resource: " + e.getMessage());
                }

                // If the resource read failed, fall back to reading from the filesystem path
                // relative to the working directory.
                if (_engine_version == null)
                {
                    // The disk fallback runs only when the value is null. A non-null "0.0.0" from
                    // the override key that the resource step did not replace is therefore kept as
                    // it is.
                    System.out.println("SystemProperties.getEngineVersion: Trying filesystem fallback: " + ENGINE_VERSION_FILE);
                    try
                    {
                        String contents = FileUtilities.loadTextFile(
                                new java.io.File(ENGINE_VERSION_FILE));
                        _engine_version = EngineVersionFile.fromVersionString(contents);
                        System.out.println("SystemProperties.getEngineVersion: Filesystem fallback succeeded: " + _engine_version);
                    }
                    catch (java.io.IOException ioe)
                    {
                        System.out.println("SystemProperties.getEngineVersion: Filesystem fallback failed: " + ioe.getMessage());
                        // When the file cannot be read, the "0.0.unknown" marker is cached.
                        // Because the check at the top treats that marker as unresolved, the next
                        // call tries every source again.
                        _engine_version = new Version("0.0.unknown");
                    }
                }
            }
        }
		// The full resolved version stays cached; callers receive the result of take(3) on it.
		return _engine_version.take(3);
	}

	private Version getVersionProperty(String propname)
	{
		// Shared by the override and minimum-agent lookups. A missing key and an unparsable value
		// both come back as null, and the unparsable case is logged, so callers treat the two the
		// same way.
		String value = getProperty(propname);
		if (value != null)
		{
			try
			{
				return new Version(value);
			}
			catch (IllegalArgumentException iae)
			{
				Debug.log.out("SystemProperties.getVersionProperty - invalid value for property " + propname, iae);
				return null;
			}
		}
		return null;
	}

	public Version getMinimumUpgradableAgentVersion()
	{
		// Falls back to a fixed version of 6.0.13287 when the key is missing or its value cannot
		// be parsed.
		Version min = getVersionProperty(AGENT_MINIMUM_UPGRADE_VERSION);
		if (min == null)
		{
			// install a low-water mark
			min = new Version(6,0,13287);
		}
		return min;
	}

	public String getUpgradeFileTempFolder()
	{
		// No default: the result is null when the key is unset.
		return getProperty(UPGRADE_FILE_TEMP_FOLDER);
	}

	public boolean mayBypassServerAgentVersionCheck()
	{
		// The bypass flags for server agents and remote agent upgrades default to false. The
		// engine check below defaults to true.
		return getBooleanProperty(SERVER_AGENT_BYPASS_VERSION_CHECK, false);
	}

	public void mayBypassServerAgentVersionCheck(boolean b)
	{
		setBooleanProperty(SERVER_AGENT_BYPASS_VERSION_CHECK, b);
	}

	public boolean mayBypassEngineVersionCheck()
	{
		// Defaults to true, unlike the other bypass flags, so the engine check is skipped unless
		// the key holds something other than "true".
		return getBooleanProperty(LOAD_ENGINE_BYPASS_VERSION_CHECK, true);
	}

	public void mayBypassEngineVersionCheck(boolean b)
	{
		setBooleanProperty(LOAD_ENGINE_BYPASS_VERSION_CHECK, b);
	}

	public boolean mayBypassRemoteAgentVersionUpgradeCheck()
	{
		return getBooleanProperty(REMOTE_AGENT_BYPASS_VERSION_UPGRADE_CHECK, false);
	}

	public void setBypassRemoteAgentVersionUpgradeCheck(boolean b)
	{
		setBooleanProperty(REMOTE_AGENT_BYPASS_VERSION_UPGRADE_CHECK, b);
	}

    public synchronized void save() throws IOException
    {
    	// Writes system.properties in the preferences folder, or in the working directory when
    	// that folder is null. restore reads this same location first.
    	File propertyFile = getFile(DEFAULT_FILENAME);
        try (FileOutputStream file = new FileOutputStream(propertyFile))
        {
            // store writes every key with the header comment and a date line, replacing the
            // previous contents of the file.
            store(file, "Default system settings for Web Performance Load Tester.");
        }
        
        try 
        {
			if (propertyFile.exists()) {
			//	 Remove all permission flags
			propertyFile.setReadable(false, false);
			propertyFile.setWritable(false, false);
			propertyFile.setExecutable(false, false);
			// Add permissions back for the user only
			propertyFile.setReadable(true, true);
			propertyFile.setWritable(true, true);
			
			// Also apply POSIX permissions where the file system supports them
			try 
			{
				Path path = propertyFile.toPath();
				PosixFilePermissions.fromString("rw-------");
				
				// On POSIX file systems this sets owner read and write with nothing for group or
				// others. File systems without POSIX attributes throw
				// UnsupportedOperationException, which is ignored because the java.io.File calls
				// above have already run.
				Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
			}
			catch (UnsupportedOperationException e)
			{
				// don't care
			}
			catch (Exception e) 
			{
				// don't care
			}
			
			}
		}
        catch (Exception e) 
        {
			// A permission failure never fails the save, since the settings have already been
			// written when this code runs.
			Debug.log.out("SystemProperties.save - unable to set secure file permissions", e);
		}
    }

    public String getPropertiesAsString() 
    {
         // list writes each key and value to the writer in readable form. Properties.list shortens
         // values longer than 40 characters, so this text is for display, not for reloading.
         StringWriter writer = new StringWriter();
         list(new PrintWriter(writer));
         
         return writer.toString(); 
    }
    
    /**
     * Return the File object for a file that could be in the PreferencesFileLocation.
     */
    private File getFile(String filename)
    {
    	File f;
        // A null preferences location makes the name resolve against the working directory.
        if (PREFS_FILE_LOCATION == null)
           f =  new File(filename);
        else
           f =  new File(PREFS_FILE_LOCATION, filename);
        
        return f;
    }
    
    public synchronized void save(File f) throws IOException
    {
        // Writes to the given file only. It does not narrow permissions the way the no-argument
        // save does, and it uses a different header.
        try (FileOutputStream file = new FileOutputStream(f))
        {
            store(file, "Settings for PeltaNor Trainer.");
        }
    }
    
    public synchronized void restore() throws IOException
    {
		try
		{              
	        // Now try the new location
	        try (FileInputStream file = new FileInputStream(getFile(DEFAULT_FILENAME)))
	        {
            // load merges the file into this table. Keys already present but missing from the file
            // keep their current values.
            load(file);
	        }
        }
        catch (FileNotFoundException e)
        {
           // This means the settings are probably in the old location.
			try
			{
				// Only a missing current file leads to the legacy file name. Any other read error
				// on the current file propagates to the caller, and the steps after this block are
				// then skipped.
				try (FileInputStream file = new FileInputStream(getFile(OLD_FILENAME)))
				{
					load(file);
				}
			}
			catch (IOException e2)
			{
				// When neither file is found this is only logged. The table keeps whatever it
				// held, which is empty when the instance has just been built.
				Debug.log.out(TextFactory.getText("SystemProperties.not_found", new Object[] {DEFAULT_FILENAME}));
			}           
        }

		// Runs after a load from either file, or after neither file was found, so the static state
		// that depends on the table matches it: the multicast group, and the leading-zero flags
		// read by DateUtil and NumberUtil.
		initializeMulticastProperties();

		// Apply the leading zero display preference
		DateUtil.SHOW_LEADING_ZEROS = isShowLeadingZeroesEnabled();
		NumberUtil.SHOW_LEADING_ZEROS = isShowLeadingZeroesEnabled();
    }

	public void initializeMulticastProperties()
	{
		// Set the multicast values for convenience
		MulticastProperties.setGroupAddress(getLicenseMonitorAddress());
		// The port is passed on as the stored string. An unset key gives the default "8077".
		MulticastProperties.setGroupPort(getLicenseMonitorPort());
	}

	//--------------------------------------------
	// Utility methods
	//--------------------------------------------

	private int getIntProperty(String property_name, int default_value)
	{
		String value_string = getProperty(property_name);
		if (value_string != null)
		{
			try
			{
				// Any parse failure falls back to the default, for example "12a", a value with
				// surrounding spaces such as " 5", or a number outside the int range. The bad
				// value stays in the table, unlike in the duration and array helpers, which remove
				// it.
				return Integer.parseInt(value_string);
			}
			catch (Exception e)
			{
				// do nothing.
			}
		}
		return default_value;
	}

	private long getLongProperty(String property_name, long default_value)
	{
		String value_string = getProperty(property_name);
		if (value_string != null)
		{
			try
			{
				// Same rules as the int helper but over the long range. A bad value is left in
				// place and the default is returned.
				return Long.parseLong(value_string);
			}
			catch (Exception e)
			{
				// do nothing.
			}
		}
		return default_value;
	}
	
	private float getFloatProperty(String property_name, float default_value)
	{
		String value_string = getProperty(property_name);
		if (value_string != null)
		{
			try
			{
				// Float.parseFloat trims surrounding whitespace, so " 1.5" parses to 1.5 here,
				// although the integer helpers reject the same spacing. Anything else unparsable
				// yields the default.
				return Float.parseFloat(value_string);
			}
			catch (Exception e)
			{
				// do nothing.
			}
		}
		return default_value;
	}

	/**
	 * Retrieve the duration property, with the default being a regular Duration object.
	 *
	 * @param property_name
	 * @param duration the default value
	 * @return
	 */
	private Duration getDurationProperty(String property_name, Duration duration)
	{
		// Splits the default Duration into its value and units fields and passes them to the
		// scalar form.
		return getDurationProperty(property_name, duration.value, duration.units);
	}

	private Duration getDurationProperty(String property_name, long default_scalar, Duration.Unit default_unit)
	{
		String text_value = getProperty(property_name);

		Duration value = null;
		if (text_value != null)
		{
			try
			{
				// Parses the persisted text form, the same form toPersistantString writes, such as
				// the "2 MINUTES" default used by getPauseDuration.
				value = Duration.parsePersistantString(text_value);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("SystemProperties- Could not parse property " + property_name +
						" resetting to default " +
						'(' + re.toString() + ')');
				// A value that cannot be parsed is logged and removed from the table. The next
				// save therefore drops it, and later reads go straight to the default.
				remove(property_name);
			}
		}

		if (value == null)  // either initially unset, or parse failure
		{
			// A new Duration is built from the default scalar and unit on each call, for a missing
			// key and for a value removed above.
			value = new Duration(default_scalar, default_unit);
		}

		return value;
	}

	/**
	 * Retrieve the duration stored under the passed property name.
	 * @param property_name
	 * @return null if the property doesn't exist
	 */
	private Duration getDurationProperty(String property_name)
	{
		// Unlike the two- and three-argument forms, this one catches nothing, so a parse failure
		// reaches the caller. A missing key means null; no default is applied.
		String text_value = getProperty(property_name);
		if (text_value == null)
			return null;

		return Duration.parsePersistantString(text_value);
	}

	private void setDurationProperty(String property_name, Duration duration)
	{
		// Writes the persisted text form that the duration getters parse.
		setProperty(property_name, duration.toPersistantString());
	}

	private String[] getStringArrayProperty(String property_name, String... def_value)
	{
		String preparse = getProperty(property_name);
		String[] value = null;
		if (preparse != null)
		{
			try
			{
				// decodeArray reverses StringUtils.encodeArray, the same encoding the
				// format-upgrade ignore list uses.
				value = StringUtils.decodeArray(preparse);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("SystemProperties- Could not parse property " + property_name +
						" resetting to default " +
						'(' + StringUtils.printArray(def_value) + ')');
				// If decoding fails the key is removed and the default returned. With no default
				// arguments the varargs array is empty, not null.
				remove(property_name);
			}
		}

		if (value == null)  // either initially unset, or parse failure
		{
			// The caller's own default array is returned, not a copy.
			value = def_value;
		}

		return value;
	}

	/*
	 * Stores an empty string in place of a null value,
	 * which the underlying Properties table would reject.
	 */
	public void put(String property, String value)
	{
		// The Hashtable behind Properties rejects null values, so null is stored as the empty
		// string. Only calls that bind to this String overload get this mapping; setProperty,
		// declared in Properties, resolves to the Object form of put.
		if(value == null)
		{
			value = "";
		}
		
		super.put(property, value);
	}
	
   private boolean getBooleanProperty(String property_name, boolean default_value)
   {
        String strRecord = getProperty(property_name);
        if (strRecord != null)
        {
            // Surrounding whitespace is trimmed first, so " true " reads as true. Any other text,
            // such as "yes" or "1", reads as false rather than as the default. Only a missing key
            // gives the default.
            strRecord = strRecord.trim();
	
            return Boolean.parseBoolean(strRecord);
        }
	
        return default_value;
   }


   private void setBooleanProperty(String property_name, boolean bValue)
   {
       // Stored as the literal text "true" or "false".
       setProperty(property_name, Boolean.toString(bValue));
   }

   private Boolean getBOOLEANProperty(String key, Boolean dv)
   {
	   String prop = getProperty(key);
	   if (prop != null)
	   {
		   // Tri-state: the caller's default, null at every call site here, is returned when the
		   // key is missing, so null means the setting is not configured. Unlike the primitive
		   // form, the value is not trimmed, so " true" reads as false.
		   dv = Boolean.valueOf(prop);
	   }

	   return dv;
   }

   private void setBOOLEANProperty(String key, Boolean value)
   {
	   if (value != null)
	   {
		   setProperty(key, value.toString());
	   }
	   else
	   {
		   // Null removes the key, matching the null the getter returns for a missing key.
		   remove(key);
	   }
   }

   /**
    * Returns null if the property doesn't exist. Otherwise, returns the date as
    * parsed.
    *
    * @param key the key to look up.
    * @return the date, as persisted and parsed.
    */
   private Date getDateProperty(String key)
   {
	   String date_prop = getProperty(key);

	   if (date_prop == null)
	   {
		   return null;
	   }

	   // Stored as epoch milliseconds. A value that is not a number throws NumberFormatException
	   // to the caller.
	   return new Date(Long.parseLong(date_prop));
   }

   private void setDateProperty(String key, Date date)
   {
	   // Written as epoch milliseconds, the form getDateProperty parses.
	   setProperty(key, Long.toString(date.getTime()));
   }
	
   // --------------------------------------------

   public boolean getRecordPages()
   {
      // The keys do not match the method names: pages read "RecordHTML" and images read
      // "RecordGIF". Both default to true.
      return (getBooleanProperty("RecordHTML", true));
   }
	
   public void setRecordHTML(boolean record)
   {
      setBooleanProperty("RecordHTML", record);
   }
	
   public boolean getRecordImages()
   {
      return (getBooleanProperty("RecordGIF", true));
   }
	
   public void setRecordGIF(boolean record)
   {
      setBooleanProperty("RecordGIF", record);
   }

	public boolean getRecordNetworkErrors()
	{
		return (getBooleanProperty(RECORD_NETWORK_ERRORS, true));
	}

	public void setRecordNetworkErrors(boolean b)
	{
		setBooleanProperty(RECORD_NETWORK_ERRORS, b);
	}

    public boolean useSNIDuringRecording()
	{
		// Defaults to true, so SNI stays on during recording unless the key holds something other
		// than "true".
		return getBooleanProperty(ENABLE_SNI_RECORDING, true);
	}

	public void setUseSNIDuringRecording(boolean usesni)
	{
		setBooleanProperty(ENABLE_SNI_RECORDING, usesni);
	}

	public int getRecordingSocketReceiveWindowOverride()
	{
		// The default 65535 is the largest unsigned 16-bit value. A non-integer stored value also
		// reads as 65535.
		return getIntProperty(TCP_SOCKET_RECEIVE_WINDOW_OVERRIDE, 65535);
	}

	public void setRecordingSocketReceiveWindowOverride(int override)
	{
		setProperty(TCP_SOCKET_RECEIVE_WINDOW_OVERRIDE, Integer.toString(override));
	}

    public boolean isStreamingEnabled()
	{
		return getBooleanProperty(STREAMING_ENABLED, false);
	}

	public void setStreamingEnabled(boolean enabled)
	{
		setBooleanProperty(STREAMING_ENABLED, enabled);
	}

    /**
	 * Whether a virtual user resets when an extractor fails.
	 */
	public boolean isPlaybackResetOnExtractorFailure()
	{
		return getBooleanProperty(VU_RESET_ON_EXTRACTOR_ERROR, true);
	}

	/**
	 * The mode in which the playback engine runs HTTP requests in parallel.
	 * 
	 * @return
	 */
	public int getVUParallelMode()
	{
		// Mode 1 applies when the key is unset or not an integer. Values are not range-checked
		// here.
		return getIntProperty(VU_PARALLEL_MODE, 1);
	}

	/**
	 * Sets the mode in which HTTP requests run in parallel during playback.
	 * @param mode
	 */
	public void setVUParallelMode(int mode)
	{
		setProperty(VU_PARALLEL_MODE, Integer.toString(mode));
	}

	/**
	 * The default time allowed for a virtual user to stop.
	 *
	 * @return 15 seconds unless configured otherwise
	 */
	public Duration getDefaultVUStopTimeout()
	{
		// A stored value in the persisted duration form overrides the default. An unparsable one
		// is removed, and 15 seconds is returned.
		return getDurationProperty(VU_STOP_TIMEOUT, 15, Duration.Unit.SECONDS);
	}

	/**
	 * Whether server connection handlers are cached.
	 * @return
	 */
	public boolean getVUServerConnectionHandlerCaching()
	{
		// Caching is on unless the key holds text other than "true".
		return getBooleanProperty(VU_SERVER_CONNECTION_HANDLER_CACHING, true);
	}
	
	/**
	 * Sets the recording port.
	 * @param i
	 */
	public void setPort(int i)
	{		
		// Goes through the String put overload, writing straight into the table.
		put(PORT_PROP, Integer.toString(i));
	}
	
	public int getPort()
	{
		// The default argument is evaluated before the lookup. The first call therefore searches
		// for free ports even when the key is set.
		return getIntProperty(PORT_PROP, getDefaultPort());
	}
	
	/**
	 * @return The default recording port, chosen on first use.
	 */
	public int getDefaultPort()
	{
		// only find a port if unset and needed
		if (DEFAULT_PORT == -1)
		{
			// reserve two ports; the secure port defaults to the next one
			DEFAULT_PORT = PortTester.findAvailableServerPorts(2);
		}

		// The search result is cached in the static field, so every instance and every later call
		// share one default port for the rest of the run.
		return DEFAULT_PORT;
	}
	
	/**
	 * -1 marks "not searched yet". The field is public and mutable, so setting it beforehand skips
	 * the search.
	 */
	public static int DEFAULT_PORT = -1;

	private static final String SECURE_PORT_PROP = "SecurePort";

	/**
	 * Sets the secure recording port.
	 * @param i
	 */
	public void setSecurePort(int i)
	{
		// Uses the String put overload, like setPort.
		put(SECURE_PORT_PROP, Integer.toString(i));
    }

	public int getSecurePort()
	{
		// Evaluates the default eagerly, as getPort does, so the first call can trigger the port
		// search.
		return getIntProperty(SECURE_PORT_PROP, getDefaultSecurePort());
	}

   /**
    * @return The default secure recording port, one above the default port.
    */
   public int getDefaultSecurePort()
   {
      // Static initialisation leaves 0 here, because DEFAULT_PORT is still -1 when this field is
      // set (-1 + 1). The first call therefore enters this branch and derives the value from the
      // real default port, for example 8080 gives 8081.
      if (DEFAULT_SECURE_PORT <= 0)
      {
         DEFAULT_SECURE_PORT = getDefaultPort() + 1;
      }
		
      return DEFAULT_SECURE_PORT;
   }
	
    /**
     * Evaluates to 0 when the class loads; getDefaultSecurePort replaces it on first use.
     */
    public static int DEFAULT_SECURE_PORT = DEFAULT_PORT + 1;
	
    public static final String DEFAULT_CLIENT_CERTIFICATE_KEY = "DefaultClientCertName";
    public static final String DEFAULT_CLIENT_CERTIFICATE_PASSWORD_KEY = "DefaultClientCertPassword";

    public static final String CLIENT_CERTIFICATE_DATASET_KEY = "ClientCertificateDataset"; 
    public static final String CLIENT_CERTIFICATE_DATASET_COLUMN_KEY = "ClientCertificateDatasetColumn";
    public static final String CLIENT_CERTIFICATE_DATASET_PASSWORD_COLUMN_KEY = "ClientCertificateDatasetPasswordColumn";
    
    
    // The active value.
    public static final int DEFAULT_PLAYBACK_STYLE = 0;
    public static final String CLIENT_CERTIFICATE_PLAYBACK_STYLE_KEY = "ClientCertificatePlaybackStyle";
      
    public static final String PLAYBACK_AUTO_SAVE = "PlaybackAutoSave";
    public static final String EXIT_AFTER_PLAYBACK = "ExitAfterPlayback";

    //--------------------------------------------
    // Hosts
    //--------------------------------------------

    // Default number of users - controller
    public static final int DEFAULT_USER_LIMIT = 10;

    public static final String DIAG_HOST_PROP = "WebsiteHost";
    private static final String ALTERNATE_HOST_PROP = "AlternateWebsiteHost";
    
    public static final String PORTAL_WEBSITE_HOST = "PortalWebsiteHost";
    
    public static final String DIAG_DOWNLOAD_PROP = "DownloadHost";
    
    public static final String DIAG_PATH_PROP = "DiagnosticPath";

    /**
     * These static URL caches are filled on first use from the host and path properties and are
     * never cleared. Changing those properties later in the same run does not change URLs already
     * built.
     */
    private static String DIAG_URL;
    private static String DIAG_SECURE_URL;
    private static String DIAG_PAGE_URL;
    private static String REAL_BROWSER_START_PAGE;
    private static String DIAG_RENDER_TEST;
    private static String DIAG_PAGE_SECURE_URL;
    private static String JS_COMMON_URL;
    private static String JS_COMMON_SECURE_URL;
    private static final String DIAG_LOCALHOST_URL= "http://localhost/dalvinia/localhost.gif";
    private static final String DIAG_LOOPBACK_URL = "http://127.0.0.1/dalvinia/localhost.gif";
    private static String DIAG_LOCALHOST_FAIL_URL;
    private static String BASE_WEBSITE_URL;
    private static String BASE_DOWNLOAD_URL;
    
    private static final String PORTAL_SERVICE_URL = "PortalServiceURL"; 
    
    private static final String PORTAL_PRIMARY_ORG_ID = "PortalPrimaryOrganizationId";
   
    private static final String PORTAL_ONLINE_ENROLLED_EMAIL = "PortalOnlineEnrolledEmail";
    
    private static final String PORTAL_ACCOUNT = "PortalAccount";
    private static final String PORTAL_ACCOUNT_USERNAME_HINT = "PortalAccountUsernameHint";

    private static final String PORTAL_ACCOUNT_REMIND_AFTER = "PortalAccountSignupRemindAfter";
    private static final String UPGRADE_DIALOG_SHOWN_ON_STARTUP = "UpgradeDialogShownOnStartup";
    private static final String PORTAL_ACCOUNT_LAST_VALIDATED = "PortalAccountLastValidated";
    
    /**
     * An initialization page to use when loading files from the
     * Embedded Browser.
     */
    public static final String BROWSER_INIT_PAGE_PROP = "BrowserInitPage";
    public static final String DEFAULT_BROWSER_INIT_PAGE = "html/EmbeddedBrowserInit.html";
    private static String BROWSER_INIT_PAGE_URL;
    private static String LOCAL_BROWSER_INIT_PAGE_URL;

    public static final String ALLOW_REPORT_VIEWER_PROXY_BYPASS = "AllowReportViewerProxyBypass";
    public static final String REQUIRE_REPORT_SERVER_HOSTNAME_OVERRIDE = "RequireReportServerHostnameOverride";

    public static final String PROXY_SUCCESS_PAGE_PROP = "ProxySuccessPage";
    public static final String DEFAULT_PROXY_SUCCESS_PAGE = "html/ProxySuccess.html";
    
    public static final String SSL_PROXY_SUCCESS_PAGE_PROP = "SslProxySuccessPage";
    public static final String DEFAULT_SSL_PROXY_SUCCESS_PAGE = "html/ProxySuccessSSL.html";
    
    public static final String COMMON_JAVASCRIPT_PROP = "CommonJavascript";
    public static final String COMMON_JAVASCRIPT_PATH = "html/common.js";
    
    public static final String LOCALHOST_SUCCESS_PROP = "LocalhostSuccess";
    public static final String LOCALHOST_SUCCESS_PATH = "reports/pass.gif";
    public static final String LOCALHOST_FAIL_PROP = "LocalhostFail";
    public static final String LOCALHOST_FAIL_PATH = "html/warn.gif";
    
    public static final String DEFAULT_ROOTCA_PEM_NAME = "RootCA.pem";
    public static final String DEFAULT_ROOTCA_CER_NAME = "RootCA.cer";
    
    /**
     * The default time key frame used to add keys to timeline charts.
     */
    private static final String SAMPLE_PERIOD_PROP = "DefaultSamplePeriod";
    /**
     * Scalar default for the legacy sample period. getDefaultSamplePeriodDuration reads it as
     * seconds.
     */
    private static final int DEFAULT_SAMPLE_PERIOD = 10;
    private static final String DEFAULT_SAMPLE_UNITS = "DefaultSampleUnits";
    
    public static final String SAMPLE_PERIOD_DURATION = "DefaultSamplePeriodDuration";
    
    public static final String TESTSTATS_SAMPLE_PERIOD_PROP = "TestStatsSamplePeriod";

    /**
     * Page shown to report an invalid hostname encountered during recording.
     */
    public static final String UNKNOWN_HOST_PROP = "UnknownHostPage";
    public static final String DEFAULT_UNKNOWN_HOST_PAGE = "html/UnknownHost.html";

    /**
     * Page shown to report a refused connection encountered during recording.
     */
    public static final String CONNECTION_REFUSED_PROP = "ConnectionRefusedPage";
    public static final String DEFAULT_CONNECTION_REFUSED_PAGE = "html/ConnectionRefused.html";


    // The number of samples shown in live charts.
    public static final String CHART_SAMPLES_PROP = "LiveChartSamples";
    public static final int DEFAULT_CHART_SAMPLES = 200;
    public static final String LICMON_ADDRESS_PROPERTY = "LicmonAddress";
    public static final String DEFAULT_LICMON_ADDRESS = "224.0.1.77";
    public static final String LICMON_PORT_PROPERTY = "LicmonPort";
    public static final String DEFAULT_LICMON_PORT = "8077";

    /**
     * Limits on the number of warnings, errors and error pages recorded.
     */
    public static final String WARNING_RECORDING_LIMIT_PROP = "WarningRecordingLimit";
    public static final int DEFAULT_WARNING_RECORDING_LIMIT = 10;
    public static final String ERROR_RECORDING_LIMIT_PROP = "ErrorRecordingLimit";
    public static final int DEFAULT_ERROR_RECORDING_LIMIT = 1000;
    public static final String ERROR_PAGE_LIMIT_PROP = "ErrorPageLimit";
    public static final int DEFAULT_ERROR_PAGE_LIMIT = 100;
    
    //-------------------------------------

    // The browser to load when the user chooses "launch browser".
    public static final String BROWSER_PROP = "Browser";
    
    /**
     * Whether the browser is configured and launched automatically.
     */
    public static final String BROWSER_AUTO_CONFIG = "BrowserAutoConfig";
    public static final String BROWSER_AUTO_LAUNCH = "BrowserAutoLaunch";

    /**
     * Whether the browser's cookies are cleared.
     */
    public static final String BROWSER_CLEAR_COOKIES = "BrowserClearCookies";

    /**
     * Whether the browser's cache is cleared.
     */
    public static final String BROWSER_CLEAR_CACHE = "BrowserClearCache";

   /**
    * The path to the browser used outside of the EmbeddedBrowser.
    */
   public static final String BROWSER_PATH = "BrowserPath";
   public static final String BROWSER_PATH_DEFAULT = "<unknown>";

   /**
    * Whether all real browsers are enabled.
    */
   public static final String ENABLE_ALL_REAL_BROWSERS = "EnableAllRealBrowsers";
    
   /**
    * Path to the folder where the browser backups are persisted
    */
   public static final String BROWSER_BACKUP_PATH = "BrowserBackup";
    
   public static final String CPU_MONITOR_DISABLE = "CpuMonitorDisable";

	//--------------------------------------------
	// Client certificates
	//--------------------------------------------

	public int getLimitUsers()
	{
		// Uses the literal key "LimitUsers" and falls back to 10 when the key is unset or not an
		// integer.
		return getIntProperty("LimitUsers", DEFAULT_USER_LIMIT);
	}

	public void setLimitUsers(int i)
	{
		put("LimitUsers", Integer.toString(i));
	}

	public String getDefaultClientCertificate()
	{
		// The client certificate getters return the empty string rather than null when their key
		// is unset.
		return getProperty(DEFAULT_CLIENT_CERTIFICATE_KEY, "");
	}

	public void setDefaultClientCertificate(String s)
	{
		put(DEFAULT_CLIENT_CERTIFICATE_KEY, s);
	}

	public String getDefaultClientCertificatePassword()
	{
		return getProperty(DEFAULT_CLIENT_CERTIFICATE_PASSWORD_KEY, "");
	}

	public void setDefaultClientCertificatePassword(String s)
	{
		put(DEFAULT_CLIENT_CERTIFICATE_PASSWORD_KEY, s);
	}

	public String getClientCertificateDataset()
	{
		return getProperty(CLIENT_CERTIFICATE_DATASET_KEY, "");
	}

	public void setClientCertificateDataset(String s)
	{
		put(CLIENT_CERTIFICATE_DATASET_KEY, s);
	}

	public String getClientCertificateDatasetColumn()
	{
		return getProperty(CLIENT_CERTIFICATE_DATASET_COLUMN_KEY, "");
	}

	public void setClientCertificateDatasetColumn(String s)
	{
		put(CLIENT_CERTIFICATE_DATASET_COLUMN_KEY, s);
	}

	public String getClientCertificateDatasetPasswordColumn()
	{
		return getProperty(CLIENT_CERTIFICATE_DATASET_PASSWORD_COLUMN_KEY, "");
	}

	public void setClientCertificateDatasetPasswordColumn(String s)
	{
		put(CLIENT_CERTIFICATE_DATASET_PASSWORD_COLUMN_KEY, s);
	}

	public int getClientCertificatePlaybackStyle()
	{
		// Falls back to DEFAULT_PLAYBACK_STYLE, which is 0.
		return getIntProperty(CLIENT_CERTIFICATE_PLAYBACK_STYLE_KEY, DEFAULT_PLAYBACK_STYLE);
	}

	public void setClientCertificatePlaybackStyle(int i)
	{
		put(CLIENT_CERTIFICATE_PLAYBACK_STYLE_KEY, Integer.toString(i));
	}

	public boolean getAutoSave()
	{
		return getBooleanProperty(PLAYBACK_AUTO_SAVE, false);
	}

	public void setAutoSave(boolean b)
	{
		setBooleanProperty(PLAYBACK_AUTO_SAVE, b);
	}

	public boolean shouldExitAfterPlayback()
	{
		return getBooleanProperty(EXIT_AFTER_PLAYBACK, false);
	}

	//--------------------------------------------
	// Website and diagnostic URLs
	//--------------------------------------------

	public String getWebsiteHost()
	{
		// A configured host takes precedence; otherwise a built-in host name is returned.
		String host = getProperty(DIAG_HOST_PROP);
		if (host != null)
			return host;

		return "www.vendor.example";
	}

	public String getAlternateWebsiteHost()
	{
		// Same pattern as the main host, using getProperty's two-argument default.
		return getProperty(ALTERNATE_HOST_PROP, "www.vendor-alt.example");
	}

	public String getPortalWebsiteHost()
	{
		return getProperty(PORTAL_WEBSITE_HOST, "portal.vendor.example");
	}

	public String getDownloadHost()
	{
		String url = getProperty(DIAG_DOWNLOAD_PROP);
		if (url != null)
			return url;

		return "update.vendor.example";
	}

	public String getDiagnosticPath()
	{
		// A configured path takes precedence; otherwise "diagnostic" is used.
		String path = getProperty(DIAG_PATH_PROP);
		if (path != null)
			return path;

		return "diagnostic";
	}

	public String getDiagnosticRootUrl()
	{
		if (DIAG_URL == null)
			DIAG_URL = "http://" + getWebsiteHost() + "/" + getDiagnosticPath() + "/";

		return DIAG_URL;
	}

	public String getDiagnosticRootSecureUrl()
	{
		if (DIAG_SECURE_URL == null)
			DIAG_SECURE_URL = "https://" + getWebsiteHost() + "/" + getDiagnosticPath() + "/";

		return DIAG_SECURE_URL;
	}

	public String getDiagnosticPageURL()
	{
		// Built from the cached root, so it keeps whatever host was in effect when the root was
		// first built.
		if (DIAG_PAGE_URL == null)
			DIAG_PAGE_URL = getDiagnosticRootUrl() + "proxy_check.html";

		return DIAG_PAGE_URL;
	}

	public File getRealBrowserStartPage()
	{
		// The file name is fixed once set. The file itself is looked up on each call under the
		// html subfolder of the config location, through TranslationHelper.getLocaleSpecificFile.
		if (REAL_BROWSER_START_PAGE == null)
			REAL_BROWSER_START_PAGE = "RealBrowserRecording.html";

		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation() + "/html", REAL_BROWSER_START_PAGE);
	}

	public boolean isSetupChromeRecordingExtensionEverytime()
	{
		// Defaults to false. Only a stored "true" enables setup on every use.
		return getBooleanProperty("ChromeRecorder.setup_everytime", false);
	}

	public String getDiagnosticRenderTestURL()
	{
		// Derived from the cached plain root and cached in its own static field.
		if (DIAG_RENDER_TEST == null)
			DIAG_RENDER_TEST = getDiagnosticRootUrl() + "connection_test.css";

		return DIAG_RENDER_TEST;
	}

	public String getDiagnosticPageSecureURL()
	{
		if (DIAG_PAGE_SECURE_URL == null)
			DIAG_PAGE_SECURE_URL = getDiagnosticRootSecureUrl() + "proxy_check.html";

		return DIAG_PAGE_SECURE_URL;
	}

	public String getDiagnosticJSCommonURL()
	{
		if (JS_COMMON_URL == null)
			JS_COMMON_URL = getDiagnosticRootUrl() + "common.js";

		return JS_COMMON_URL;
	}

	public String getDiagnosticJSCommonSecureURL()
	{
		if (JS_COMMON_SECURE_URL == null)
			JS_COMMON_SECURE_URL = getDiagnosticRootSecureUrl() + "common.js";

		return JS_COMMON_SECURE_URL;
	}

	public String getDiagnosticLocalhostURL()
	{
		// Fixed values that do not depend on the website host settings.
		return DIAG_LOCALHOST_URL;
	}

	public String getDiagnosticLoopbackURL()
	{
		return DIAG_LOOPBACK_URL;
	}

	public String getDiagnosticLocalhostFailURL()
	{
		// Derived from the plain diagnostic root, so it follows the host in effect at first use.
		if (DIAG_LOCALHOST_FAIL_URL == null)
			DIAG_LOCALHOST_FAIL_URL = getDiagnosticRootUrl() + "fail.gif";

		return DIAG_LOCALHOST_FAIL_URL;
	}

	public String getWebsiteURL()
	{
		return getWebsiteURL("");
	}

	private String getWebsiteURL(String path)
	{
		if (BASE_WEBSITE_URL == null)
			BASE_WEBSITE_URL = "http://" + getWebsiteHost();

		return BASE_WEBSITE_URL + path;
	}

	public String getPermlink(String name)
	{
		// For example, the name "x" gives the cached base plus "/permlink/x".
		return getWebsiteURL("/permlink/" + name);
	}

	public String getBuyProLink()
	{
		return getWebsiteURL("/purchase/configure.html");
	}

	/*
	 * True for time zones between UTC and UTC+4, or UTC with a non-English default locale.
	 */
	private static boolean isEuResellerPreferred()
	{
		// Uses the raw offset, which excludes daylight saving, so the answer does not change
		// between summer and winter.
		TimeZone tz = TimeZone.getDefault();
		int tz_offset_no_dst = tz.getRawOffset();
		// The offset must lie strictly between zero and four hours. UTC+1 (3,600,000 ms)
		// qualifies; UTC+4 (14,400,000 ms) and every negative offset do not.
		if (tz_offset_no_dst > 0 && tz_offset_no_dst < TimeUnit.HOURS.toMillis(4))
			return true;

		// At exactly UTC the default locale's language decides: English gives false, any other
		// language gives true.
		if (tz_offset_no_dst == 0)
			return !Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());

		return false;
	}

	public String getOnlineManualLinkPrefix()
	{
		// Integer division drops the last three digits of the license version. For example, 6123
		// gives "manual6", so every version from 6000 to 6999 shares one manual link.
		return getPermlink("manual" + CurrentLicenseVersion.get() / 1000 + "/AnalyzerHelp_CSH.html#");
	}

	public String getDownloadURL(String path)
	{
		// Cached like the website base; the path is appended on each call.
		if (BASE_DOWNLOAD_URL == null)
			BASE_DOWNLOAD_URL = "http://" + getDownloadHost();

		return BASE_DOWNLOAD_URL + path;
	}

	//--------------------------------------------
	// Portal account
	//--------------------------------------------

	public String getPortalServiceURL()
	{
		// An explicit service URL is returned unchanged; the scheme logic below applies only when
		// the key is unset.
		String url = getProperty(PORTAL_SERVICE_URL);
		if (url == null)
		{
			String hostport = getPortalWebsiteHost();
			String protocol;
			// The scheme comes from the host's port suffix: ":80" gives http and ":443" gives
			// https. For any other port, or none, https is used only when SNI is enabled in the VM
			// properties, so a host ending in ":8443" with SNI off gives http. "/si" is then
			// appended.
			if (hostport.endsWith(":80"))
				protocol = "http://";
			else if (hostport.endsWith(":443"))
				protocol = "https://";
			else if (VmProperties.isSNIEnabled())
				protocol = "https://";
			else
				protocol = "http://";

			url = protocol + hostport + "/si";
		}
		return url;
	}

	public FixedIdentity getPortalCredentials()
	{
		// No stored account gives null immediately.
		String encoded = getProperty(PORTAL_ACCOUNT);
		if (encoded == null)
			return null;

		try
		{
			if (CredentialEncryptor.isEncrypted(encoded))
			{
				// The current format decrypts to an array with the username at index 0 and the
				// password at index 1.
				String[] parts = CredentialEncryptor.decryptCredentials(encoded);
				return new FixedIdentity(parts[0], parts[1], null, null);
			}

			// Older format: a Base64-encoded string array, migrated to the encrypted format
			Charset cs = Charset.forName("UTF-8");
			ByteBuffer encodedbytes = cs.encode(encoded);
			ByteBuffer decodedbytes = ConversionOfBaseEncoder.BASE64.decode(encodedbytes);
			String decoded = cs.decode(decodedbytes).toString();
			String[] parts = StringUtils.decodeArray(decoded);
			if (parts.length != 2)
				return null;

			FixedIdentity identity = new FixedIdentity(parts[0], parts[1], null, null);
			Debug.log.out("SystemProperties.getPortalCredentials - migrating credentials to encrypted format");
			// Migration rewrites the key in encrypted form. setPortalCredentials also clears the
			// validation timestamp and saves, and the value is then saved again here. A save
			// failure is only logged, and the decoded identity is still returned.
			setPortalCredentials(identity);
			try
			{
				save();
			}
			catch (Exception saveEx)
			{
				Debug.log.out("SystemProperties.getPortalCredentials - failed to save migrated credentials", saveEx);
			}
			return identity;
		}
		catch (AEADBadTagException ex)
		{
			// A failed authentication tag means the stored ciphertext cannot be decrypted on this
			// machine. The stored value is left untouched, and the saved username hint is returned
			// with an empty password, or null when there is no hint.
			Debug.log.out("SystemProperties.getPortalCredentials - credentials cannot be decrypted (machine configuration may have changed)");
			Debug.log.out("SystemProperties.getPortalCredentials - Details: " + ex.getMessage());
			String savedUsername = getProperty(PORTAL_ACCOUNT_USERNAME_HINT);
			if (savedUsername != null && !savedUsername.isEmpty())
			{
				Debug.log.out("SystemProperties.getPortalCredentials - returning username hint for re-authentication: " + savedUsername);
				return new FixedIdentity(savedUsername, "", null, null);
			}
			return null;
		}
		catch (Exception ex)
		{
			// Any other failure, such as bad Base64 or an array that cannot be decoded, gives null
			// and leaves the stored value in place.
			Debug.log.out("SystemProperties.getPortalCredentials - unable to restore property", ex);
			return null;
		}
	}

	private String timestamp()
	{
		// A new formatter is made on each call, because SimpleDateFormat instances must not be
		// shared between threads without locking.
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
		return fmt.format(new Date());
	}

	public void setPortalCredentials(FixedIdentity id)
	{
		if (id == null)
		{
			// Null clears the account, the username hint and the validation timestamp together.
			// Clearing the timestamp also saves, which writes the two removals to disk as well.
			remove(PORTAL_ACCOUNT);
			remove(PORTAL_ACCOUNT_USERNAME_HINT);
			clearCredentialsValidation();
			return;
		}

		try
		{
			// A successful store replaces the ciphertext and the hint and resets validation.
			// hasRecentlyValidatedCredentials then returns false until markCredentialsValidated
			// runs again.
			String encrypted = CredentialEncryptor.encryptCredentials(id.getUsername(), id.getPassword());
			setProperty(PORTAL_ACCOUNT, encrypted);
			setProperty(PORTAL_ACCOUNT_USERNAME_HINT, id.getUsername());
			clearCredentialsValidation();
			Debug.log.out("SystemProperties.setPortalCredentials - saved encrypted credentials and username hint");
		}
		catch (Exception ex)
		{
			Debug.log.out("SystemProperties.setPortalCredentials - unable to save property", ex);
			// An encryption failure is logged and rethrown unchecked. The previously stored values
			// are left unchanged.
			throw new RuntimeException(ex);
		}
	}

	public String getPortalId()
	{
		// Reads through the singleton, not through this object, so on any other instance it
		// reports the singleton's account. Returns "" rather than null when there is no account or
		// username. The credential read can migrate and save as a side effect.
		FixedIdentity id = getInstance().getPortalCredentials();
		String userid = null;
		if (id != null)
			userid = id.getUsername();
		if (userid == null)
			userid = "";

		return userid;
	}

	public long getPrimaryOrganizationId()
	{
		// Missing, empty and malformed values all read as 0. Surrounding spaces are trimmed before
		// parsing.
		String value = getProperty(PORTAL_PRIMARY_ORG_ID);
		if (value != null && !value.isEmpty())
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException nfe)
			{
				Debug.log.out("SystemProperties.getPrimaryOrganizationId - malformed value '" + value + "'");
				return 0L;
			}
		}
		return 0L;
	}

	public void setPrimaryOrganizationId(long organizationId)
	{
		// Ids of zero or less remove the key, which matches the getter's 0 for unset.
		if (organizationId <= 0L)
			remove(PORTAL_PRIMARY_ORG_ID);
		else
			setProperty(PORTAL_PRIMARY_ORG_ID, Long.toString(organizationId));
	}

	public String getOnlineEnrolledEmail()
	{
		String value = getProperty(PORTAL_ONLINE_ENROLLED_EMAIL);
		// An empty stored value is reported as null, the same as a missing key.
		return value != null && !value.isEmpty() ? value : null;
	}

	public void setOnlineEnrolledEmail(String email)
	{
		// The address is trimmed before it is stored. Null or blank input removes the key.
		if (email != null && !email.trim().isEmpty())
			setProperty(PORTAL_ONLINE_ENROLLED_EMAIL, email.trim());
		else
			remove(PORTAL_ONLINE_ENROLLED_EMAIL);
	}

	public boolean isTimeToRemindForPortalAccountSignup()
	{
		// The reminder is due when the key is missing, when its date cannot be parsed, or when the
		// date is strictly before now. A date equal to now or later holds the reminder back.
		String reminder = getProperty(PORTAL_ACCOUNT_REMIND_AFTER);
		if (reminder != null)
		{
			try
			{
				Date date = DateUtil.parseSimpleDate(reminder);
				return date.before(new Date());
			}
			catch (ParseException pe)
			{
				Debug.log.out("SystemProperties.isTimetoRemindForPortalAccountSignup - unable to parse reminder date", pe);
				return true;
			}
		}
		return true;
	}

	public void setPortalAccountReminderDate(Date date)
	{
		// Stored as DateUtil's simple date string, the form parseSimpleDate reads back above.
		setProperty(PORTAL_ACCOUNT_REMIND_AFTER, DateUtil.toSimpleDateString(date));
	}

	public boolean hasShownUpgradeDialogOnStartup()
	{
		return getBooleanProperty(UPGRADE_DIALOG_SHOWN_ON_STARTUP, false);
	}

	public void setShownUpgradeDialogOnStartup(boolean shown)
	{
		setBooleanProperty(UPGRADE_DIALOG_SHOWN_ON_STARTUP, shown);
	}

	/**
	 * True if portal credentials exist and were validated within the last 90 days.
	 */
	public boolean hasRecentlyValidatedCredentials()
	{
		// Needs both a readable account and a timestamp. The username-hint fallback counts as a
		// readable account. The credential read may also migrate and save as a side effect.
		FixedIdentity creds = getPortalCredentials();
		if (creds == null)
			return false;

		String lastValidated = getProperty(PORTAL_ACCOUNT_LAST_VALIDATED);
		if (lastValidated == null)
			return false;

		try
		{
			long validatedTimestamp = Long.parseLong(lastValidated);
			long currentTime = System.currentTimeMillis();
			// 90 days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000. A validation 89
			// days ago gives true and one 91 days ago gives false. A timestamp in the future gives
			// a negative difference and also counts as recent.
			long ninetyDays = 7776000000L;
			long timeSinceValidation = currentTime - validatedTimestamp;
			return timeSinceValidation < ninetyDays;
		}
		catch (NumberFormatException nfe)
		{
			Debug.log.out("SystemProperties.hasRecentlyValidatedCredentials - unable to parse validation timestamp", nfe);
			return false;
		}
	}

	public void markCredentialsValidated()
	{
		// Saved straight away rather than left for a later save. Because save() writes the whole
		// table, any other unsaved changes are written too. A failure is only logged.
		setProperty(PORTAL_ACCOUNT_LAST_VALIDATED, Long.toString(System.currentTimeMillis()));
		try
		{
			save();
		}
		catch (IOException ex)
		{
			Debug.log.out("SystemProperties.markCredentialsValidated - unable to save validation timestamp", ex);
		}
	}

	public void clearCredentialsValidation()
	{
		// Also saved straight away, which likewise writes every other pending change in the table.
		remove(PORTAL_ACCOUNT_LAST_VALIDATED);
		try
		{
			save();
		}
		catch (IOException ex)
		{
			Debug.log.out("SystemProperties.clearCredentialsValidation - unable to save", ex);
		}
	}

	//--------------------------------------------
	// Local pages
	//--------------------------------------------

	public File getEmbeddedBrowserInitPage()
	{
		// The configured file name, or the default html path, is taken relative to the config
		// location and resolved on each call through TranslationHelper.
		String filename = getProperty(BROWSER_INIT_PAGE_PROP, DEFAULT_BROWSER_INIT_PAGE);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public String getEmbeddedBrowserInitPageName()
	{
		// A fixed name that does not depend on the BrowserInitPage property.
		return "EmbeddedBrowserInit.html";
	}

	public String getEmbeddedBrowserInitPageURL()
	{
		// The page name is appended to the cached plain diagnostic root, and the result is cached
		// for the rest of the run.
		if (BROWSER_INIT_PAGE_URL == null)
			BROWSER_INIT_PAGE_URL = getDiagnosticRootUrl() + getEmbeddedBrowserInitPageName();

		return BROWSER_INIT_PAGE_URL;
	}

	public String getLocalEmbeddedBrowserInitPageURL()
	{
		if (LOCAL_BROWSER_INIT_PAGE_URL == null)
		{
			// Built once and cached in a static field. The HTML follows the
			// "data:text/html;charset=utf-8," prefix as literal text, with no percent-encoding.
			String htmlContent = "<!DOCTYPE html><html><head><title>Web Performance Load Tester</title><style>body{font-family:trebuchet ms,verdana,tahoma,arial;font-size:small;background-color:#ffffff;color:#333366;}h2{font-weight:bold;font-size:14.0pt;color:#333399;margin-bottom:14pt;margin-top:12pt;}</style></head><body><h2>Welcome to the Web Performance Load Tester&trade;</h2><hr><p>Waiting for requested resource...</p></body></html>";
			LOCAL_BROWSER_INIT_PAGE_URL = "data:text/html;charset=utf-8," + htmlContent;
		}
		return LOCAL_BROWSER_INIT_PAGE_URL;
	}

	public boolean allowReportViewerProxyBypass()
	{
		// Defaults to false, while requireReportServerHostnameOverride below defaults to true.
		return getBooleanProperty(ALLOW_REPORT_VIEWER_PROXY_BYPASS, false);
	}

	public boolean requireReportServerHostnameOverride()
	{
		return getBooleanProperty(REQUIRE_REPORT_SERVER_HOSTNAME_OVERRIDE, true);
	}

	public File getProxySuccessPage()
	{
		// Each local page getter takes the file name from its property or from the built-in
		// relative default, and resolves it under the config location on every call.
		String filename = getProperty(PROXY_SUCCESS_PAGE_PROP, DEFAULT_PROXY_SUCCESS_PAGE);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public File getSslProxySuccessPage()
	{
		String filename = getProperty(SSL_PROXY_SUCCESS_PAGE_PROP, DEFAULT_SSL_PROXY_SUCCESS_PAGE);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public File getCommonJavascript()
	{
		String filename = getProperty(COMMON_JAVASCRIPT_PROP, COMMON_JAVASCRIPT_PATH);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public File getLocalhostSuccessGif()
	{
		String filename = getProperty(LOCALHOST_SUCCESS_PROP, LOCALHOST_SUCCESS_PATH);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public File getLocalhostFailGif()
	{
		String filename = getProperty(LOCALHOST_FAIL_PROP, LOCALHOST_FAIL_PATH);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public String getRootcaPemHPQ()
	{
		// Returns relative names under "localdownload/", not filesystem paths.
		return "localdownload/" + DEFAULT_ROOTCA_PEM_NAME;
	}

	public String getRootcaCerHPQ()
	{
		return "localdownload/" + DEFAULT_ROOTCA_CER_NAME;
	}

	//--------------------------------------------
	// Sampling and charts
	//--------------------------------------------

	@Deprecated
	public int getDefaultSamplePeriod()
	{
		return getIntProperty(SAMPLE_PERIOD_PROP, DEFAULT_SAMPLE_PERIOD);
	}

	@Deprecated
	public int getDefaultSampleUnits()
	{
		// -1 when the key is unset or not an integer.
		return getIntProperty(DEFAULT_SAMPLE_UNITS, -1);
	}

	public Duration getDefaultSamplePeriodDuration()
	{
		// When the duration key is unset, the legacy integer setting is used and read as seconds.
		// With neither key set the result is 10 seconds.
		return getDurationProperty(SAMPLE_PERIOD_DURATION, getDefaultSamplePeriod(), Duration.Unit.SECONDS);
	}

	public void setDefaultSamplePeriodDuration(Duration period)
	{
		setProperty(SAMPLE_PERIOD_DURATION, period.toPersistantString());
	}

	public Duration getTestStatsSamplePeriod()
	{
		// Defaults to 2 seconds. A stored value that cannot be parsed is removed.
		return getDurationProperty(TESTSTATS_SAMPLE_PERIOD_PROP, 2, Duration.Unit.SECONDS);
	}

	public int getLiveChartSamples()
	{
		// Defaults to 200 samples when the key is unset or not an integer.
		return getIntProperty(CHART_SAMPLES_PROP, DEFAULT_CHART_SAMPLES);
	}

	public void setLiveChartSamples(int period)
	{
		setProperty(CHART_SAMPLES_PROP, Integer.toString(period));
	}

	public File getUnknownHostPage()
	{
		String filename = getProperty(UNKNOWN_HOST_PROP, DEFAULT_UNKNOWN_HOST_PAGE);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public File getConnectionRefusedPage()
	{
		String filename = getProperty(CONNECTION_REFUSED_PROP, DEFAULT_CONNECTION_REFUSED_PAGE);
		return TranslationHelper.getLocaleSpecificFile(getConfigFileLocation(), filename);
	}

	public String getLicenseMonitorAddress()
	{
		// Address and port are returned as strings with built-in fallbacks; restore passes both to
		// MulticastProperties.
		String address = getProperty(LICMON_ADDRESS_PROPERTY);
		if (address == null)
			return DEFAULT_LICMON_ADDRESS;

		return address;
	}

	public String getLicenseMonitorPort()
	{
		String port = getProperty(LICMON_PORT_PROPERTY);
		if (port == null)
			return DEFAULT_LICMON_PORT;

		return port;
	}

	public int getWarningRecordingLimit()
	{
		// The three recording limits fall back to their DEFAULT_ constants, 10, 1000 and 100, when
		// the key is missing or not an integer. No range check is made.
		return getIntProperty(WARNING_RECORDING_LIMIT_PROP, DEFAULT_WARNING_RECORDING_LIMIT);
	}

	public void setWarningRecordingLimit(int limit)
	{
		setProperty(WARNING_RECORDING_LIMIT_PROP, Integer.toString(limit));
	}

	public int getErrorRecordingLimit()
	{
		return getIntProperty(ERROR_RECORDING_LIMIT_PROP, DEFAULT_ERROR_RECORDING_LIMIT);
	}

	public void setErrorRecordingLimit(int limit)
	{
		setProperty(ERROR_RECORDING_LIMIT_PROP, Integer.toString(limit));
	}

	public int getErrorPageLimit()
	{
		return getIntProperty(ERROR_PAGE_LIMIT_PROP, DEFAULT_ERROR_PAGE_LIMIT);
	}

	public void setErrorPageLimit(int limit)
	{
		setProperty(ERROR_PAGE_LIMIT_PROP, Integer.toString(limit));
	}

	//--------------------------------------------
	// Browser
	//--------------------------------------------

	@Deprecated
	public String getBrowser()
	{
		// Null when unset; there is no default.
		return getProperty(BROWSER_PROP);
	}

	public boolean isBrowserAutoConfig()
	{
		// The browser flags below default to true, so only a stored value other than "true" turns
		// one off.
		return getBooleanProperty(BROWSER_AUTO_CONFIG, true);
	}

	public void setBrowserAutoConfig(boolean auto)
	{
		setBooleanProperty(BROWSER_AUTO_CONFIG, auto);
	}

	public boolean isBrowserAutoLaunch()
	{
		return getBooleanProperty(BROWSER_AUTO_LAUNCH, true);
	}

	public void setBrowserAutoLaunch(boolean auto)
	{
		setBooleanProperty(BROWSER_AUTO_LAUNCH, auto);
	}

	public boolean isBrowserClearCookes()
	{
		return getBooleanProperty(BROWSER_CLEAR_COOKIES, true);
	}

	public void setBrowserClearCookes(boolean clear)
	{
		setBooleanProperty(BROWSER_CLEAR_COOKIES, clear);
	}

	public boolean isBrowserClearCache()
	{
		return getBooleanProperty(BROWSER_CLEAR_CACHE, true);
	}

	public void setBrowserClearCache(boolean clear)
	{
		setBooleanProperty(BROWSER_CLEAR_CACHE, clear);
	}

	public String getBrowserPath()
	{
		// Returns the "<unknown>" placeholder when no path has been stored.
		return getProperty(BROWSER_PATH, BROWSER_PATH_DEFAULT);
	}

	public void setBrowserPath(String path)
	{
		// Null stores the "<unknown>" placeholder rather than removing the key, so the getter
		// returns the same text either way.
		if (path == null)
			setProperty(BROWSER_PATH, BROWSER_PATH_DEFAULT);
		else
			setProperty(BROWSER_PATH, path);
	}

	public boolean enableAllRealBrowsers()
	{
		return getBooleanProperty(ENABLE_ALL_REAL_BROWSERS, false);
	}

	public void setEnableAllRealBrowsers(boolean enabled)
	{
		setBooleanProperty(ENABLE_ALL_REAL_BROWSERS, enabled);
	}

	/**
	 * The browser backup folder in the preferences location, created if missing,
	 * ending with a file separator.
	 */
	public String getBrowserBackupPath()
	{
		try
		{
			String prefs_file_location = getPreferencesFileLocation();
			// The folder sits under the preferences location. mkdir creates only the last level,
			// so if the preferences folder itself is missing the backup folder is not created, and
			// the path is still returned.
			File folder = new File(prefs_file_location, BROWSER_BACKUP_PATH);
			if (!folder.exists())
				folder.mkdir();

			// The returned path ends with the platform file separator.
			return folder.getAbsolutePath() + System.getProperties().getProperty("file.separator");
		}
		catch (Exception e)
		{
			Debug.log.out("SystemProperties.getBrowserBackupPath()", e);
			// On any error, the relative name "BrowserBackup" with a trailing separator is
			// returned instead.
			return BROWSER_BACKUP_PATH + System.getProperties().getProperty("file.separator");
		}
	}

	/**
	 * A simple message filter used to prevent display of informational messages to the user.
	 * @param message_id
	 *
	 * The format of this key is "message.<message_id>"
	 */
	public boolean isMessageEnabled(String message_id)
	{
		// Each message has its own key, "message." plus its id. A missing key leaves the message
		// enabled; disableMessage stores "false".
		return getBooleanProperty("message." + message_id, true);
	}

	public void disableMessage(String message_id)
	{
		setBooleanProperty("message." + message_id, false);
	}
    
	/*
		Return the size of the image to use when exporting images.
	*/
	public static final String LAST_IMAGE_EXPORT_SIZE = "LastImageExportSize";
	public static final String LAST_IMAGE_EXPORT_SIZE_DEF = "700x350";

	public boolean isCPUMonitoringDisabled() {
		// Defaults to false, so CPU monitoring stays on unless the key holds "true".
		return getBooleanProperty(CPU_MONITOR_DISABLE, false);
	}

	public Dimension getLastImageExportSize()
	{
		// Stored as "<width>x<height>", so the default "700x350" gives 700 by 350. A value that is
		// not two integers separated by 'x' throws from nextToken or parseInt.
		String s = getProperty(LAST_IMAGE_EXPORT_SIZE, LAST_IMAGE_EXPORT_SIZE_DEF);
		
		StringTokenizer st = new StringTokenizer(s, "x");
		int width = Integer.parseInt(st.nextToken());
		int height = Integer.parseInt(st.nextToken());
		
		return new Dimension(width, height);
	}
	
	public void setLastImageExportSize(Dimension size)
	{
		// Written in the same form the getter parses, for example 800 by 600 becomes "800x600".
		String s = "" + size.width + "x" + size.height;
		
		setProperty(LAST_IMAGE_EXPORT_SIZE, s);
	}	

	public static final String SHOW_HELP_BUBBLES_PROP = "ShowHelpBubbles";

	public static final String SHOW_LEADING_ZEROES_PROP = "ShowLeadingZeroes";
	
	public static final String CONVERT_BANDWIDTH_BYTES_TO_BITS_PROP = "ConvertBandwidthBytesToBits";
	
	public boolean isShowHelpBubblesEnabled()
	{
		return getBooleanProperty(SHOW_HELP_BUBBLES_PROP, true);
	}

	public void setShowHelpBubblesEnabled(boolean enabled)
	{
		setBooleanProperty(SHOW_HELP_BUBBLES_PROP, enabled);
	}
	public boolean isShowLeadingZeroesEnabled()
	{
		// Defaults to true. restore also reads this value to set the DateUtil and NumberUtil
		// flags.
		return getBooleanProperty(SHOW_LEADING_ZEROES_PROP, true);
	}

	public void setShowLeadingZeroesEnabled(boolean enabled)
	{
		setBooleanProperty(SHOW_LEADING_ZEROES_PROP, enabled);
		// The formatting utilities read these static flags directly, so the change takes effect at
		// once rather than after the next restore.
		DateUtil.SHOW_LEADING_ZEROS = enabled;
		NumberUtil.SHOW_LEADING_ZEROS = enabled;
	}
	
	public boolean isConvertBandwidthBytesToBitsEnabled()
	{
		// Defaults to true. Only a stored value other than "true" keeps bandwidth in bytes.
		return getBooleanProperty(CONVERT_BANDWIDTH_BYTES_TO_BITS_PROP, true);
	}

	public void setConvertBandwidthBytesToBitsEnabled(boolean enabled)
	{
		setBooleanProperty(CONVERT_BANDWIDTH_BYTES_TO_BITS_PROP, enabled);
	}
	
	// Default loadtest values.

    public static final String ENGINE_USER_CAPACITY_PROP = "EngineUserCapacity";
    public static final int DEFAULT_ENGINE_USER_CAPACITY = 5000;

    public static final String LOCAL_ENGINE_USER_CAPACITY_PROP = "LocalEngineUserCapacity";
    public static final int DEFAULT_LOCAL_ENGINE_USER_CAPACITY = 1000;

    public static final String ENGINE_REAL_USER_CAPACITY_PROP = "EngineRealUserCapacity";
    public static final int DEFAULT_ENGINE_REAL_USER_CAPACITY = 50;

    public static final String LOCAL_ENGINE_REAL_USER_CAPACITY_PROP = "LocalRealEngineUserCapacity";
    public static final int DEFAULT_LOCAL_ENGINE_REAL_USER_CAPACITY = 10;

    public static final String STARTING_REMOTE_ENGINE_USER_CAPACITY_PROP = "StartingRemoteEngineUserCapacity";
    public static final int DEFAULT_STARTING_REMOTE_ENGINE_USER_CAPACITY = 1000;

    public static final String STARTING_LOCAL_ENGINE_USER_CAPACITY_PROP = "StartingLocalEngineUserCapacity";
    public static final int DEFAULT_STARTING_LOCAL_ENGINE_USER_CAPACITY = 100;

    public static final String REMOTE_ENGINE_CAPACITY_OVERRIDE = "RemoteEngineCapacityOverride";

    public static final String DURATION_THRESHOLD = "UCDurationThreshold";
    public static final String COMPLIANCE_THRESHOLD = "UCComplianceThreshold";

    public static final String ERROR_THRESHOLD = "UCErrorThreshold";
    public static final String PAGE_GROUP_SIZE = "UCPageGroupSize";
    public static final String REPORT_TABLE_ROWS_HINT = "ReportTableRowsHint";

	/** the last playback duration */
    public static final String PLAYBACK_DURATION = "PlaybackDuration";
    public static final int DEFAULT_PLAYBACK_DURATION = 3;

	/** the last playback duration units */
    public static final String PLAYBACK_DURATION_UNITS = "PlaybackDurationUnits";

    public static final String PLAYBACK_START_USERS = "PlaybackStartUsers";
    public static final String PLAYBACK_INC_USERS = "PlaybackIncrementUsers";
    public static final String PLAYBACK_INC_ACTIVE = "PlaybackIncrementActive";
    public static final String PLAYBACK_LIMIT_ACTIVE = "PlaybackLimitActive";
    public static final String PLAYBACK_INC_PERIOD = "PlaybackIncrementPeriod";
    public static final String PLAYBACK_INC_PERIOD2 = "PlaybackIncrementPeriod2";
    public static final String PLAYBACK_INC_DURATION = "PlaybackIncrementDuration";
    public static final String RMI_REGISTRY_PORT_PROP = "RmiRegistryPort";
    public static final int DEFAULT_RMI_REGISTRY_PORT = 1099;
    public static final String RMI_ENGINE_PORT_PROP = "RmiEnginePort";

	public static final int DEFAULT_RMI_ENGINE_PORT = 1100;

	/**
	 * Addresses and ports used for RMI connections to load engines and agents,
	 * for cases where the default values will not work (e.g. behind NAT).
	 */
    public static final String ENGINE_RMI_ADDRESS_PROP = "EngineRMIAddress";
	public static final String AGENT_RMI_ADDRESS_PROP = "RmiAgentAddress";
    public static final String AGENT_RMI_PORT_PROP = "RmiAgentPort";
    public static final String AGENT_RMI_SOCKET_READ_TIMEOUT_DEFAULT = "RmiAgentSocketReadTimeoutDefault";
    public static final String AGENT_LOG_PATH = "AgentLogFolder";
    public static final String SESSION_LOGGING_ENABLED_PROPERTY = "SessionLoggingEnabled";

	//--------------------------------------------
	// Engine capacities
	//--------------------------------------------

	public int getEngineUserCapacity()
	{
		// The capacity getters fall back to their DEFAULT_ constants when the key is missing or
		// not an integer. Nothing here checks that values are positive.
		return getIntProperty(ENGINE_USER_CAPACITY_PROP, DEFAULT_ENGINE_USER_CAPACITY);
	}

	public int getLocalEngineUserCapacity()
	{
		return getIntProperty(LOCAL_ENGINE_USER_CAPACITY_PROP, DEFAULT_LOCAL_ENGINE_USER_CAPACITY);
	}

	public int getEngineRealUserCapacity()
	{
		return getIntProperty(ENGINE_REAL_USER_CAPACITY_PROP, DEFAULT_ENGINE_REAL_USER_CAPACITY);
	}

	public int getLocalEngineRealUserCapacity()
	{
		return getIntProperty(LOCAL_ENGINE_REAL_USER_CAPACITY_PROP, DEFAULT_LOCAL_ENGINE_REAL_USER_CAPACITY);
	}

	public int getStartingRemoteEngineUserCapacity()
	{
		return getIntProperty(STARTING_REMOTE_ENGINE_USER_CAPACITY_PROP, DEFAULT_STARTING_REMOTE_ENGINE_USER_CAPACITY);
	}

	public int getStartingLocalEngineUserCapacity()
	{
		return getIntProperty(STARTING_LOCAL_ENGINE_USER_CAPACITY_PROP, DEFAULT_STARTING_LOCAL_ENGINE_USER_CAPACITY);
	}

	public int getRemoteEngineCapacityOverride()
	{
		// -1 when the key is unset or not an integer.
		return getIntProperty(REMOTE_ENGINE_CAPACITY_OVERRIDE, -1);
	}

	//--------------------------------------------
	// User capacity analysis thresholds
	//--------------------------------------------

	public int getUCDurationThreshold()
	{
		// The user capacity thresholds default to 6, 95, 1.0 and 2 when their keys are missing or
		// unparsable.
		return getIntProperty(DURATION_THRESHOLD, 6);
	}

	public void setUCDurationThreshold(int value)
	{
		setProperty(DURATION_THRESHOLD, Integer.toString(value));
	}

	public int getUCDurationComplianceThreshold()
	{
		return getIntProperty(COMPLIANCE_THRESHOLD, 95);
	}

	public void setUCDurationComplianceThreshold(int value)
	{
		setProperty(COMPLIANCE_THRESHOLD, Integer.toString(value));
	}

	public float getUCErrorThreshold()
	{
		// Float parsing accepts surrounding spaces, unlike the integer thresholds around it.
		return getFloatProperty(ERROR_THRESHOLD, 1.0F);
	}

	public void setUCErrorThreshold(float value)
	{
		setProperty(ERROR_THRESHOLD, Float.toString(value));
	}

	public int getUCPageGroupSize()
	{
		return getIntProperty(PAGE_GROUP_SIZE, 2);
	}

	public void setUCPageGroupSize(int value)
	{
		setProperty(PAGE_GROUP_SIZE, Integer.toString(value));
	}

	public int getReportTableRowsHint()
	{
		// -1 when the key is unset or not an integer.
		return getIntProperty(REPORT_TABLE_ROWS_HINT, -1);
	}

	//--------------------------------------------
	// Playback
	//--------------------------------------------

	public int getPlaybackDuration()
	{
		// Defaults to 3 when the key is unset or not an integer.
		return getIntProperty(PLAYBACK_DURATION, DEFAULT_PLAYBACK_DURATION);
	}

	public void setPlaybackDuration(long value)
	{
		// Written as a long but read back as an int. A stored value above Integer.MAX_VALUE fails
		// integer parsing and reads back as the default, 3.
		setProperty(PLAYBACK_DURATION, Long.toString(value));
	}

	public int getPlaybackDurationUnits()
	{
		// Defaults to 0 when the key is unset or not an integer.
		return getIntProperty(PLAYBACK_DURATION_UNITS, 0);
	}

	public void setPlaybackDurationUnits(int value)
	{
		setProperty(PLAYBACK_DURATION_UNITS, Integer.toString(value));
	}

	public int getPlaybackStartUsers()
	{
		// The start and increment user counts both default to 5.
		return getIntProperty(PLAYBACK_START_USERS, 5);
	}

	public void setPlaybackStartUsers(int value)
	{
		setProperty(PLAYBACK_START_USERS, Integer.toString(value));
	}

	public int getPlaybackIncrementUsers()
	{
		return getIntProperty(PLAYBACK_INC_USERS, 5);
	}

	public void setPlaybackIncrementUsers(int value)
	{
		setProperty(PLAYBACK_INC_USERS, Integer.toString(value));
	}

	public boolean getPlaybackIncrementActive()
	{
		// Increments default to on and the limit defaults to off.
		return getBooleanProperty(PLAYBACK_INC_ACTIVE, true);
	}

	public void setPlaybackIncrementActive(boolean value)
	{
		setBooleanProperty(PLAYBACK_INC_ACTIVE, value);
	}

	public boolean getPlaybackLimitActive()
	{
		return getBooleanProperty(PLAYBACK_LIMIT_ACTIVE, false);
	}

	public void setPlaybackLimitActive(boolean value)
	{
		setBooleanProperty(PLAYBACK_LIMIT_ACTIVE, value);
	}

	/**
	 * The increment period; when only the older integer property exists,
	 * it is converted and stored under the newer key.
	 */
	public Duration getPlaybackIncrementPeriod()
	{
		Duration period = getDurationProperty(PLAYBACK_INC_PERIOD2);
		if (period == null)
		{
			// When the newer key is missing, the older integer (default 1) is multiplied by 60 and
			// stored as minutes, so an old value of 2 becomes 120 minutes and no stored value
			// gives 60 minutes. The result is written under the newer key, so later calls ignore
			// the old one; it reaches disk only with a later save.
			period = new Duration(getIntProperty(PLAYBACK_INC_PERIOD, 1) * 60, Duration.Unit.MINUTES);
			setProperty(PLAYBACK_INC_PERIOD2, period.toPersistantString());
		}
		return period;
	}

	public void setPlaybackIncrementPeriod(Duration duration)
	{
		setProperty(PLAYBACK_INC_PERIOD2, duration.toPersistantString());
	}

	public Duration getPlaybackIncrementDuration()
	{
		// Defaults to one minute. An unparsable stored value is removed.
		return getDurationProperty(PLAYBACK_INC_DURATION, 1, Duration.Unit.MINUTES);
	}

	public void setPlaybackIncrementDuration(Duration value)
	{
		setProperty(PLAYBACK_INC_DURATION, value.toPersistantString());
	}

	//--------------------------------------------
	// RMI
	//--------------------------------------------

	public int getRmiRegistryPort()
	{
		// The default 1099 is the standard Java RMI registry port.
		return getIntProperty(RMI_REGISTRY_PORT_PROP, DEFAULT_RMI_REGISTRY_PORT);
	}

	public void setRmiRegistryPort(int port)
	{
		setProperty(RMI_REGISTRY_PORT_PROP, Integer.toString(port));
	}

	public int getRmiEnginePort()
	{
		return getIntProperty(RMI_ENGINE_PORT_PROP, DEFAULT_RMI_ENGINE_PORT);
	}

	public void setRmiEnginePort(int port)
	{
		setProperty(RMI_ENGINE_PORT_PROP, Integer.toString(port));
	}

	public String getEngineRMIAddress()
	{
		// Null when no address is configured; there is no default.
		return getProperty(ENGINE_RMI_ADDRESS_PROP);
	}

	public String getAgentRMIAddress()
	{
		return getProperty(AGENT_RMI_ADDRESS_PROP);
	}

	// Defaults to the RMI registry port
	public int getAgentRMIPort()
	{
		// The default argument is evaluated first, so with nothing set the agent port equals the
		// registry port, 1099 unless that too is configured.
		return getIntProperty(AGENT_RMI_PORT_PROP, getRmiRegistryPort());
	}

	public Duration getDefaultAgentReadTimeout()
	{
		// Defaults to 20 seconds. An unparsable stored value is removed.
		return getDurationProperty(AGENT_RMI_SOCKET_READ_TIMEOUT_DEFAULT, 20, Duration.Unit.SECONDS);
	}

	public String getAgentLogPath()
	{
		return getProperty(AGENT_LOG_PATH, null);
	}
	
	public String getMozillaPrefsLocation()
	{
		return getProperty("MozillaPrefsLocation");
	}	

	public boolean isSessionLoggingEnabled()
	{
		// Kept only in this field and never in the table, so it is not saved and is false at the
		// start of every run. The SESSION_LOGGING_ENABLED_PROPERTY key is not read here.
		return _session_logging_enabled;
	}
	
	public void setSessionLoggingEnabled(boolean enabled)
	{
		_session_logging_enabled = enabled;
	}
	
	private boolean _session_logging_enabled = false;
	
	public static final String SESSION_LOGGING_NUM_USERS = "SessionLoggingNumUsers";
	public static final String SESSION_LOGGING_LOCATION = "SessionLoggingLocation";
	
	public int getSessionLoggingNumUsers()
	{
		// Defaults to 3 users when the key is unset or not an integer.
		return getIntProperty(SESSION_LOGGING_NUM_USERS, 3);
	}

	public void setSessionLoggingNumUsers(int num_users)
	{
		setProperty(SESSION_LOGGING_NUM_USERS, Integer.toString(num_users));
	}
	
	public String getSessionLoggingLocation()
	{
		// The default is built from the workspace location on every call, with "/tracelog"
		// appended.
		return getProperty(SESSION_LOGGING_LOCATION, getWorkspaceLocation() + "/tracelog");
	}

	public void setSessionLoggingLocation(String path)
	{
		setProperty(SESSION_LOGGING_LOCATION, path);
	}
	
	/**
	 * If true, VU log entries are also echoed to the engine logs.
	 */
	public static final String ECHO_VU_LOGS = "EchoVuLogsToEngineLog";
	public boolean isVULogEchoEnabled()
	{
		// Defaults to false. Only a stored "true" echoes the logs.
		return getBooleanProperty(ECHO_VU_LOGS, false);
	}

	public static final String SUPPORT_REQUEST_FORM_HOST_PROP = "SupportRequestFormHost";
   
	public static final String SUPPORT_ACTIVATION_SERVLET = "LicenseActivationPath";
	public static final String SUPPORT_DEACTIVATION_SERVLET = "LicenseDeactivationPath";
   
	public static final String SUPPORT_SERVLET_TIMEOUT = "SupportServletTimeout";

	public String getSupportRequestFormHOST()
	{
		// The support host, activation path and deactivation path each fall back to a built-in
		// value when their key is unset.
		return getProperty(SUPPORT_REQUEST_FORM_HOST_PROP, "https://support.vendor.example");
	}

	public String getLicenseActivationPath()
	{
		return getProperty(SUPPORT_ACTIVATION_SERVLET, "/WPIServlets/LicenseActivator");
	}

	public String getLicenseDeactivationPath()
	{
		return getProperty(SUPPORT_DEACTIVATION_SERVLET, "/WPIServlets/LicenseDeactivator");
	}

	public Duration getSupportServletTimeout()
	{
		// Defaults to 45 seconds. An unparsable stored value is removed.
		return getDurationProperty(SUPPORT_SERVLET_TIMEOUT, 45, Duration.Unit.SECONDS);
	}

   //--------------------------------------
   // Trainer settings
   //--------------------------------------

   /*
    * How long to wait between successive license revalidations.
	* The default duration is four minutes.
	*/
    public static final String REVALIDATION_LICENSE_DELAY = "RevalidationLicenseDelay";

	public Duration getLicenseRevalidationDelay()
	{
		// A stored value that cannot be parsed is removed and the default is returned.
		return getDurationProperty(REVALIDATION_LICENSE_DELAY, 4, Duration.Unit.MINUTES);
	}

	public static final String NETWORK_SPEED_NAMES_PROP = "NetworkSpeedNames";
	public static final String NETWORK_SPEED_DOWN_PROP = "NetworkDownloadSpeed";
    public static final String DEFAULT_RECORDING_NETWORK_SPEED_PROP = "DefaultRecordingNetworkSpeed";
    public static final String DEFAULT_REPLAY_NETWORK_SPEED_PROP = "DefaultReplayNetworkSpeed";

    private static final String REPLAY_MAX_THINK_TIME = "ReplayMaxThinkTime";
    private static final String REPLAY_MAX_THINK_TIME_ENABLED = "ReplayMaxThinkTimeEnabled";

    /*
	 * get the custom network speed names
	 */
    public String getNetworkSpeedNames()
    {
        // The network speed names and speeds are stored as raw strings, with no parsing or default
        // here. Null means unset.
        return getProperty(NETWORK_SPEED_NAMES_PROP);
    }


    /*
     * set the custom network speed names
    */
    public void setNetworkSpeedNames(String names)
    {
        setProperty(NETWORK_SPEED_NAMES_PROP, names);
    }


    /*
     * get the custom network download speeds
    */
    public String getNetworkDownloadSpeeds()
    {
        return getProperty(NETWORK_SPEED_DOWN_PROP);
    }

    /*
     * set the custom network download speeds
    */

    public void setNetworkDownloadSpeeds(String speeds)
    {
       setProperty(NETWORK_SPEED_DOWN_PROP, speeds);
    }
	
    public String getDefaultRecordingNetworkSpeed()
    {
       // Null when unset; the recording and replay defaults are independent keys.
       return getProperty(DEFAULT_RECORDING_NETWORK_SPEED_PROP);
    }

	public void setDefaultRecordingNetworkSpeed(String name)
	{
		setProperty(DEFAULT_RECORDING_NETWORK_SPEED_PROP, name);
	}

	public String getDefaultReplayNetworkSpeed()
	{
		return getProperty(DEFAULT_REPLAY_NETWORK_SPEED_PROP);
	}

	public void setDefaultReplayNetworkSpeed(String name)
    {
       setProperty(DEFAULT_REPLAY_NETWORK_SPEED_PROP, name);
    }

	public Duration getReplayMaxThinkTime()
	{
		// Defaults to 4 seconds. An unparsable stored value is removed.
		return getDurationProperty(REPLAY_MAX_THINK_TIME, 4, Duration.Unit.SECONDS);
	}

	public void setReplayMaxThinkTime(Duration maxthink)
	{
		setProperty(REPLAY_MAX_THINK_TIME, maxthink.toPersistantString());
	}

	public boolean getReplayMaxThinkTimeEnabled()
	{
		return getBooleanProperty(REPLAY_MAX_THINK_TIME_ENABLED, true);
	}

	public void setReplayMaxThinkTimeEnabled(boolean enabled)
	{
		setBooleanProperty(REPLAY_MAX_THINK_TIME_ENABLED, enabled);
	}

    public static final String CLEAR_ACCEPT_ENCODING_PROP = "ClearAcceptEncoding";

	public boolean getRecordingRemovesAcceptEncoding()
	{
		// Defaults to false, so recordings keep the header unless this is set.
		return getBooleanProperty(CLEAR_ACCEPT_ENCODING_PROP, false);
	}

	public static final String ALLOW_STATUS_CODE_SUBSTITUTION = "AllowStatusCodesFor";

	/**
	 * Returns the status codes that are also accepted in place of the given
	 * status code.
	 *
	 * @param status_code
	 * @return
	 *    A set of <code>java.lang.Integer</code> objects, or an empty set
	 * @see ALLOW_STATUS_CODE_SUBSTITUTION
	 */
	public Set<Integer> getAllowedStatusCodesFor(int status_code)
	{
		// The key is the prefix followed by the code, for example "AllowStatusCodesFor302".
		String s = getProperty(ALLOW_STATUS_CODE_SUBSTITUTION + status_code);
		if (s == null)
			return Collections.emptySet();

		// extract codes from the string
		// whitespace, commas and semicolons separate the codes
		final String[] tokens = s.split("[\\s,;]+");
		// Example: "200, 301;303" gives {200, 301, 303}. A token that is not an integer, including
		// the empty first token left by a leading separator, is logged and skipped, and duplicates
		// collapse in the set.
		Set<Integer> result = new HashSet<Integer>();
		for (String token : tokens)
		{
			try
			{
				result.add(new Integer(Integer.parseInt(token)));
			}
			catch (NumberFormatException e)
			{
				Debug.log.out("getAllowedStatusCodesFor - couldn't parse " + s);
				continue;
			}
		}
		return result;
	}

	public static final String PAGE_ANALYSIS_GROUPING_PROP = "PageAnalysisGrouping";

	public boolean isPageAnalysisGroupingEnabled()
	{
		return getBooleanProperty(PAGE_ANALYSIS_GROUPING_PROP, true);
	}

	public static final String ACTIVITY_BASED_GROUPING_PROP = "ActivityBasedGrouping";

	/**
	 * Whether recorded transactions are grouped into pages by pauses in the proxy activity.
	 */
	public boolean isActivityBasedGroupingEnabled()
	{
		return getBooleanProperty(ACTIVITY_BASED_GROUPING_PROP, false);
	}

	public static final String ACTIVITY_BASED_GROUPING_TIMEOUT_PROP = "ActivityBasedGroupingTimeout";

	/**
	 * The pause in proxy activity (ms) after which a new page is started.
	 */
	public int getActivityBasedGroupingTimeout()
	{
		// Defaults to 2000 when the key is unset or not an integer.
		return getIntProperty(ACTIVITY_BASED_GROUPING_TIMEOUT_PROP, 2000);
	}

	public static final String USE_RECORDED_COOKIE_ORDER_PROP = "UseRecordedCookieOrder";

	/**
	 * Whether a transaction waits for the transactions that set the cookies it sent when recorded.
	 */
	public boolean useRecordedCookieOrder()
	{
		return getBooleanProperty(USE_RECORDED_COOKIE_ORDER_PROP, false);
	}

	public void setPageAnalysisGroupingEnabled(boolean enabled)
	{
		setBooleanProperty(PAGE_ANALYSIS_GROUPING_PROP, enabled);
	}
	
	public static final String REMEMBER_DATASET_STATE_PROP = "RememberDatasetState";

	public boolean isRememberDatasetStateEnabled()
	{
		return getBooleanProperty(REMEMBER_DATASET_STATE_PROP, true);
	}

	public void setRememberDatasetStateEnabled(boolean enabled)
	{
		setBooleanProperty(REMEMBER_DATASET_STATE_PROP, enabled);
	}
	
	public static final String PLAYBACK_CAPTURE_RAW_CONTENT = "PlaybackCaptureRawContent";
	
	public boolean isPlaybackCaptureRawContent()
	{
		// Defaults to false. setPlaybackActiveDecoding writes this same key.
		return getBooleanProperty(PLAYBACK_CAPTURE_RAW_CONTENT, false);
	}

	public void setPlaybackActiveDecoding(boolean active)
	{
		// Writes the key read by isPlaybackCaptureRawContent.
		setBooleanProperty(PLAYBACK_CAPTURE_RAW_CONTENT, active);
	}
	
	public static final String REMOVE_NETWORK_ERRORS_PROP = "RemoveNetworkErrors";

	public boolean isRemoveNetworkErrors()
	{
		// The removal flags below all default to true.
		return getBooleanProperty(REMOVE_NETWORK_ERRORS_PROP, true);
	}

	public void setRemoveNetworkErrors(boolean enabled)
	{
		setBooleanProperty(REMOVE_NETWORK_ERRORS_PROP, enabled);
	}
	
	public static final String REMOVE_DYNATRACE_BEACONS_PROP = "RemoveDynatraceBeacons";

	public boolean isRemoveDynatraceBeacons()
	{
		return getBooleanProperty(REMOVE_DYNATRACE_BEACONS_PROP, true);
	}

	public void setRemoveDynatraceBeacons(boolean enabled)
	{
		setBooleanProperty(REMOVE_DYNATRACE_BEACONS_PROP, enabled);
	}
	
	public static final String REMOVE_INCAPSULA_RESOURCES_PROP = "RemoveIncapsulaResources";

	public boolean isRemoveIncapsulaResources()
	{
		return getBooleanProperty(REMOVE_INCAPSULA_RESOURCES_PROP, true);
	}

	public void setRemoveIncapsulaResources(boolean enabled)
	{
		setBooleanProperty(REMOVE_INCAPSULA_RESOURCES_PROP, enabled);
	}

	public static final String ALLOW_NO_AUTH_CONFIG_PROP = "AllowNoAuth";

	public boolean isAllowNoAuthConfig()
	{
		// Defaults to false. Only a stored "true" allows the configuration.
		return getBooleanProperty(ALLOW_NO_AUTH_CONFIG_PROP, false);
	}

	public void setAllowNoAuthConfig(boolean enabled)
	{
		setBooleanProperty(ALLOW_NO_AUTH_CONFIG_PROP, enabled);
	}

	public static final String SHOW_CONTENT_VIEW_PROP = "ShowContentView";

	public boolean showContentViewDuringReplay()
	{
		return getBooleanProperty(SHOW_CONTENT_VIEW_PROP, false);
	}

	public void setShowContentViewDuringReplay(boolean enabled)
	{
		setBooleanProperty(SHOW_CONTENT_VIEW_PROP, enabled);
	}

	public static final String SHOW_ERROR_VIEW_PROP = "ShowErrorView";

	public boolean showErrorViewAfterReplay()
	{
		return getBooleanProperty(SHOW_ERROR_VIEW_PROP, true);
	}

	public void setShowErrorViewAfterReplay(boolean enabled)
	{
		setBooleanProperty(SHOW_ERROR_VIEW_PROP, enabled);
	}

	public static final String CONTENT_VIEWER_CLEAR_CACHE = "ContentViewerClearCache";

	public boolean willContentViewerClearCache()
	{
		// Defaults to true, so the content viewer cache is cleared unless the key holds something
		// else.
		return getBooleanProperty(CONTENT_VIEWER_CLEAR_CACHE, true);
	}

	public void setContentViewerClearCache(boolean enabled)
	{
		setBooleanProperty(CONTENT_VIEWER_CLEAR_CACHE, enabled);
	}

	public static final String MANUAL_CONFIG_RECORD_PORT = "ManuallyConfigureRecordingPorts";
	/**
	 * Whether the recording ports are configured manually.
	 */
	public boolean isManualConfigurePorts() {
		// Defaults to false.
		return getBooleanProperty(MANUAL_CONFIG_RECORD_PORT, false);
	}

	public void setManualConfigurePorts(boolean enabled) {
		setBooleanProperty(MANUAL_CONFIG_RECORD_PORT, enabled);
	}

	public static final String RB_BROWSER_MONITOR_ENABLED = "MonitorRBBrowserTermination";

	public boolean isRBBrowserMonitorEnabled()
	{
		// Defaults to true; the setter below stores only the non-default value.
		return getBooleanProperty(RB_BROWSER_MONITOR_ENABLED, true);
	}

	public void setRBBrowserMonitorEnabled(boolean enabled)
	{
		// Enabling removes the key, because the getter already defaults to true. Only the
		// non-default false is stored.
		if (enabled)
		{
			remove(RB_BROWSER_MONITOR_ENABLED);
		}
		else
		{
			setBooleanProperty(RB_BROWSER_MONITOR_ENABLED, enabled);
		}
	}

	public static final String RB_BROWSER_MONITOR_POLL_INTERVAL = "MonitorRBBrowserPollInterval";
	/**
	 * A shared default instance; the setter compares against it with equals.
	 */
	public static final Duration RB_BROWSER_MONITOR_POLL_INTERVAL_DEFAULT = new Duration(1, Duration.Unit.SECONDS);

	public Duration getRBBrowserMonitorPollInterval()
	{
		// A missing or unparsable value gives the one-second default, and an unparsable one is
		// also removed.
		return getDurationProperty(RB_BROWSER_MONITOR_POLL_INTERVAL, RB_BROWSER_MONITOR_POLL_INTERVAL_DEFAULT);
	}

	public void setRBBrowserMonitorPollInterval(Duration interval)
	{
		// Same pattern: setting the default interval removes the key, so the file holds only
		// non-default values.
		if (RB_BROWSER_MONITOR_POLL_INTERVAL_DEFAULT.equals(interval))
		{
			remove(RB_BROWSER_MONITOR_POLL_INTERVAL);
		}
		else
		{
			setDurationProperty(RB_BROWSER_MONITOR_POLL_INTERVAL, interval);
		}
	}

	//------------------------------------
	// Tools - conversion
	//------------------------------------

	/*
		Path to save statistics file to
	*/
	public static final String EXPORT_STAT_FILE_PROP = "ExportStatisticsFile";
	public static final String EXPORT_REPORT_FILE_PROP = "ExportReportFile";

	/*
		Whether report export creates a new folder (legacy)
	*/
	public static final String CREATE_NEW_REPORT_EXPORT_FOLDER_PROP = "CreateNewReportExportFolder";

	/**
	 * The target chosen in the report export dialog.
	 */
	public static final String REPORT_EXPORT_TARGET_TYPE_PROP = "ReportExportTargetType";
	public static final int REPORT_EXPORT_TARGET_EXISTING_FOLDER = 1;
	public static final int REPORT_EXPORT_TARGET_NEW_FOLDER = 2;
	public static final int REPORT_EXPORT_TARGET_NEW_FILE = 3;

	/**
	 * The path to a user-specified report logo.
	 */
	public static final String REPORT_CUSTOM_LOGO_PROP = "ReportCustomLogo";

	// Key and passphrase for the stored system password
	public static final String SYSTEM_PASSWORD = "LTDTableHash";
	public static final String SYSTEM_PASSWORD_PASSWORD = "SYSTEM_PASSWORD_KEY_PLACEHOLDER";

	public String getExportStatFile()
	{
		// The empty string when no file has been chosen.
		return getProperty(EXPORT_STAT_FILE_PROP, "");
	}

	public void setExportStatFile(String file)
	{
		setProperty(EXPORT_STAT_FILE_PROP, file);
	}

	public String getExportReportLocation()
	{
		return getProperty(EXPORT_REPORT_FILE_PROP, "");
	}

	public void setExportReportLocation(String file)
	{
		setProperty(EXPORT_REPORT_FILE_PROP, file);
	}

	/*
		Legacy property, migrated to REPORT_EXPORT_TARGET_TYPE_PROP
	*/
	public boolean getCreateNewReportExportFolder()
	{
		// Defaults to true. getReportExportTargetType reads this only while migrating.
		return getBooleanProperty(CREATE_NEW_REPORT_EXPORT_FOLDER_PROP, true);
	}

	/*
		Legacy property, migrated to REPORT_EXPORT_TARGET_TYPE_PROP
	*/
	public void setCreateNewReportExportFolder(boolean create)
	{
		setBooleanProperty(CREATE_NEW_REPORT_EXPORT_FOLDER_PROP, create);
	}

	public int getReportExportTargetType()
	{
		// A one-time migration that runs only when the new key is missing and the legacy key
		// exists. Legacy true becomes 2 (new folder) and false becomes 1 (existing folder). With
		// neither key set, the default 3 (new file) is returned and nothing is written.
		if ((null == getProperty(REPORT_EXPORT_TARGET_TYPE_PROP)) &&
			(null != getProperty(CREATE_NEW_REPORT_EXPORT_FOLDER_PROP)))
		{
			// Migrate the legacy preference
			if (getCreateNewReportExportFolder())
				setProperty(REPORT_EXPORT_TARGET_TYPE_PROP, Integer.toString(REPORT_EXPORT_TARGET_NEW_FOLDER));
			else
				setProperty(REPORT_EXPORT_TARGET_TYPE_PROP, Integer.toString(REPORT_EXPORT_TARGET_EXISTING_FOLDER));
		}

		// Default is export to a new file
		return getIntProperty(REPORT_EXPORT_TARGET_TYPE_PROP, REPORT_EXPORT_TARGET_NEW_FILE);
	}

	public void setReportExportTargetType(int type)
	{
		setProperty(REPORT_EXPORT_TARGET_TYPE_PROP, Integer.toString(type));
	}

	public String getReportCustomLogoPath()
	{
		// Null when no logo has been configured.
		return getProperty(REPORT_CUSTOM_LOGO_PROP, null);
	}

	public void setReportCustomLogoPath(String file)
	{
		setProperty(REPORT_CUSTOM_LOGO_PROP, file);
	}

	//-------------------------------------------
	// Password Security
	//-------------------------------------------

	public String getSystemPassword()
	{
		// The empty string when unset. Otherwise the stored text is Base64-decoded, passed through
		// cryptDecrypt with the fixed passphrase constant, and turned into a String using the
		// platform default charset.
		String strEncrypted = getProperty(SYSTEM_PASSWORD, "");
		if (strEncrypted == null)
			return "";
		if (strEncrypted.isEmpty())
			return strEncrypted;		
		
		byte[] bytePass = Base64.decode(strEncrypted);		
		
		byte[] strBytes = cryptDecrypt(bytePass, SYSTEM_PASSWORD_PASSWORD);

		return new String(strBytes);
	}

	public boolean setSystemPassword(String password)
	{
		byte[] encryptedPassword = null;
		try
		{
			// Any exception here, such as a null password, makes the method return false and
			// leaves the stored value unchanged. getBytes uses the platform default charset,
			// matching the new String in getSystemPassword.
			encryptedPassword = SystemProperties.cryptEncrypt(password.getBytes(), SYSTEM_PASSWORD_PASSWORD);
		}
		catch (Exception e)
		{
			return false;
		}
				
		// Base64 lets the binary ciphertext be stored in the text properties file.
		String strPass = Base64.encode(encryptedPassword);
		
		setProperty(SYSTEM_PASSWORD, strPass);
		
		return true;
	}

	public boolean isPasswordSet()
	{
		// Decrypts the stored value on every call; true only for a non-empty result.
		String password = getSystemPassword();
		
		if (password == null)
			return false;
		if (password.isEmpty())
			return false;
		
		return true;
	}

	public static byte[] cryptEncrypt(byte[] input, String pwd)
	{
		// Key and IV are derived from the passphrase alone, so decrypting needs nothing besides
		// the passphrase and the ciphertext.
		Cipher cipher = cryptGetCipher(pwd, false);

		byte[] result = null;

		try
		{
			result = cipher.doFinal(input);
		}
		catch (IllegalBlockSizeException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - illegal block size", ex);
		}
		catch (BadPaddingException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - bad padding", ex);
		}

		// Null when doFinal reports a block-size or padding problem; callers get null rather than
		// an exception.
		return result;
	}

	public static byte[] cryptDecrypt(byte[] cipherText, String pwd)
	{
		Cipher cipher = cryptGetCipher(pwd, true);

		byte[] result = null;

		try
		{
			// Same outcome as encryption: failures are logged and give null.
			result = cipher.doFinal(cipherText);
		}
		catch (IllegalBlockSizeException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - illegal block size", ex);
		}
		catch (BadPaddingException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - bad padding", ex);
		}

		return result;
	}

	// AES/CTR with a key and IV derived from the passphrase; CTR encrypts and decrypts alike
	private static Cipher cryptGetCipher(String pwd, boolean isDecryption)
	{
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - no such algorithm", ex);
		}
		// The MD5 digest of the passphrase bytes, in the platform charset, is 16 bytes and gives
		// an AES-128 key. The IV is the MD5 digest of that key, also 16 bytes, the AES block size.
		// The same passphrase gives the same key and IV in every run, which is what lets a later
		// run decrypt.
		byte[] key = md5.digest(pwd.getBytes());
		SecretKeySpec skey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(md5.digest(key));

		Cipher cipher = null;
                
		try
		{
			// Requests the SunJCE provider by name. CTR mode makes AES a stream cipher, so output
			// length equals input length and no padding is needed.
			cipher = Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");
		}
		catch (NoSuchAlgorithmException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - no such algorithm", ex);
		}
		catch (NoSuchProviderException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - no such provider", ex);
		}
		catch (NoSuchPaddingException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - no such padding", ex);
		}

		try
		{
			if (isDecryption)
				cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);
			else
				cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);
		}
		catch (InvalidKeyException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - invalid key", ex);
		}
		catch (InvalidAlgorithmParameterException ex)
		{
			Debug.log.out("SystemProperties.cryptEncrypt() - invalid algorithm parameter", ex);
		}

		return cipher;
	}

	/**
	 * If set to true, playback stops immediately rather than letting
	 * the current transaction finish. Defaults to false.
	 */
	public static final String PLAYBACK_STOP_IMMEDIATELY = "PlaybackStopImmediately";

	public boolean willPlaybackStopImmediately()
	{
		// Defaults to false.
		return getBooleanProperty(PLAYBACK_STOP_IMMEDIATELY, false);
	}

	public void setPlaybackStopImmediately(boolean b)
	{
		setBooleanProperty(PLAYBACK_STOP_IMMEDIATELY, b);
	}

	/** 
	 * The latency after which a redirect is considered abandoned during recording.
	 */
	public static final String RECORDING_REDIRECT_ABANDONED_LATENCY = "RecordingRedirectAbandonedLatency";

	public int getRecordingRedirectAbandonedLatency()
	{
		// Defaults to 2500 when the key is unset or not an integer.
		return getIntProperty(RECORDING_REDIRECT_ABANDONED_LATENCY, 2500);
	}

   public static final String ENABLE_MULTI_THREADED_RECORDER = "EnableMultiThreadedRecorder";

   public boolean isMultiThreadedRecorderenabled()
   {
      // Defaults to false.
      return getBooleanProperty(ENABLE_MULTI_THREADED_RECORDER, false);
   }

   public void setMultiThreadedRecorderenabled(boolean enabled)
   {
      setBooleanProperty(ENABLE_MULTI_THREADED_RECORDER, enabled);
   }

   public static final String WPT_FILE_COMPRESSION = "WptFileCompression";

   public boolean isFileCompressionPreferred()
   {
      // Compression defaults to on.
      return getBooleanProperty(WPT_FILE_COMPRESSION, true);
   }

   public void setFileCompressionPreferred(boolean b)
   {
      setBooleanProperty(WPT_FILE_COMPRESSION, b);
   }

	public static final String WPT_IO_BUFFER_SIZE = "WptIoBufferSize";

	public int getWptIoBufferSize()
	{
		// The default is 32 × 1024 = 32,768.
		return getIntProperty(WPT_IO_BUFFER_SIZE, 32 * 1024);
	}

   private static final String BYPASS_WPT_AUTHENTICATION_UPGRADE = "BypassWptAuthenticationUpgrade";

   /**
    * Whether to bypass the repository authentication upgrade.
    * 
	* @return
    */
   public boolean getBypassWptAuthenticationUpgrade()
   {
      return getBooleanProperty(BYPASS_WPT_AUTHENTICATION_UPGRADE, false);
   }

   public void setBypassWptAuthenticationUpgrade(boolean bypass)
   {
      setBooleanProperty(BYPASS_WPT_AUTHENTICATION_UPGRADE, bypass);
	}

	private static final String WPT_FILE_SAVE_BACKUP = "WptFileCreateSaveBackup";

	public boolean backupRepositoryOnSave()
	{
		// A backup is made on save unless the key holds text other than "true".
		return getBooleanProperty(WPT_FILE_SAVE_BACKUP, true);
	}

	private static final String WPT_FILE_REANALYZE_ON_OPEN = "WptFileReanalyzeOnOpen";

	public boolean reAnalyzeWptFileOnOpen()
	{
		return getBooleanProperty(WPT_FILE_REANALYZE_ON_OPEN, false);
	}

	/** <p>The ordered list of SimpleDateFormat formats to use when parsing HTTP date
	 * values.</p>
	 * <p>The formats must be provided within the returned string as separate lines
	 * with the '\n' character.</p>
	 */
	public static final String HTTP_DATE_FORMATS = "HttpDateFormatStyles";

	public String[] getHttpDateFormatStyles()
	{
		// The default holds three patterns joined with '\n' and split back into an array. A
		// configured value must use the same newline separation.
		return getProperty(HTTP_DATE_FORMATS,
							 "E, dd MMM yyyy HH:mm:ss zzz\n" +		// RFC 1123
							 "E, dd-MMM-yy HH:mm:ss zzz\n" +		// RFC 1036
							 "E MMM d HH:mm:ss yyyy"			    // ANSI C asctime()
							).split("\n");
	}

	public static final String HTTP_SERVER_MONITOR_TIMEOUT = "HttpEnableServerMonitorTimeout";

	/**
	 * Timeout for enabling server monitoring over HTTP
	 * @return
	 */
	public Duration getHttpEnableServerMonitorTimeout()
	{
		// Defaults to 15 seconds. An unparsable stored value is removed.
		return getDurationProperty(HTTP_SERVER_MONITOR_TIMEOUT, 15, Duration.Unit.SECONDS);
	}

	public static final String HTML_HEAD_SIZE_HINT = "HtmlHeadSizeHint";

	public int getHtmlHeadScanSizeHint()
	{
		// The default is 32 × 1024 = 32,768.
		return getIntProperty(HTML_HEAD_SIZE_HINT, 32 * 1024);
	}

	public static final String FORM_URL_ENCODING_UNRESERVED_CHARACTERS = "UrlFormEncodingUnreservedCharacters";
	public static final String URL_ENCODING_UNRESERVED_CHARACTERS = "UrlEncodingUnreservedCharacters";
	public static final String URL_ENCODING_PATH_SEGMENT_UNRESERVED_CHARACTERS = "UrlEncodingPathSegmentUnreservedCharacters";

	public static final String PRESERVE_LEGACY_FILE_ATTRIBUTES = "PreserveLegacyAttributes";


	/**
	 * Controls whether legacy file attributes are retained in updated test documents.
	 *
	 * @see SystemProperties#PRESERVE_LEGACY_FILE_ATTRIBUTES
	 */
	public boolean willPreserveLegacyFileAttributes()
	{
		return getBooleanProperty(PRESERVE_LEGACY_FILE_ATTRIBUTES, false);
	}

	public void setPreserveLegacyFileAttributes(boolean b)
	{
		setBooleanProperty(PRESERVE_LEGACY_FILE_ATTRIBUTES, b);
	}

	/**
	 * The stored server monitor configuration, or null if none.
	 */
	public static final String SERVER_MONITOR_CONFIGURATION = "ServerMonitorConfiguration";

	public String getServerMonitorConfiguration()
	{
		// Null when no configuration is stored.
		return getProperty(SERVER_MONITOR_CONFIGURATION, null);
	}

	public void setServerMonitorConfiguration(CharSequence cs)
	{
		setProperty(SERVER_MONITOR_CONFIGURATION, cs.toString());
    }

	public static final String SERVER_MONITOR_LICENSE_PREFERENCES = "ServerMonitorLicensePreferences";

	public String getServerMonitorLicensePreferences()
	{
		// The license preferences are returned as "" rather than null when unset.
		String result = getProperty(SERVER_MONITOR_LICENSE_PREFERENCES, null);
		if (result == null)
			result = "";

		return result;
    }

	public void setServerMonitorLicensePreferences(CharSequence cs)
	{
		setProperty(SERVER_MONITOR_LICENSE_PREFERENCES, cs.toString());
    }

	public static final String SERVER_MONITOR_HTTP_TIMEOUT = "ServerMonitorHttpTimeout";

	public Duration getServerMonitorHttpTimeout()
	{
		// Defaults to 5 seconds. An unparsable stored value is removed.
		return getDurationProperty(SERVER_MONITOR_HTTP_TIMEOUT, 5, Duration.Unit.SECONDS);
	}

	/**
	 * The default HTTP request timeout used by virtual users.
	 */
	public static final String VU_HTTP_TIMEOUT = "VuHttpTimeout";

	public Duration getVuHttpTimeout()
	{
		// Defaults to 2 minutes. An unparsable stored value is removed.
		return getDurationProperty(VU_HTTP_TIMEOUT, 2, Duration.Unit.MINUTES);
	}

	public void setVuHttpTimeout(Duration timeout)
	{
		setProperty(VU_HTTP_TIMEOUT, timeout.toPersistantString());
    }

	public static final String STRICT_SSL_SECURITY_CHECKS = "StrictSSLSecurityChecks";

	/*
	 * Use strict SSL checks during playback.
	 */
	public boolean willUseStrictSslSecurityChecks()
	{
		// Defaults to false.
		return getBooleanProperty(STRICT_SSL_SECURITY_CHECKS, false);
	}

	public void setStrictSslSecurityChecks(boolean enable)
	{
		setBooleanProperty(STRICT_SSL_SECURITY_CHECKS, enable);
	}

	public static final String WIN_INET_EXTENSIONS = "WinInetExtensionsEnable";

	public Boolean willUseWinInetExtensions()
	{
		// Tri-state: null when unset, otherwise the parsed Boolean. Storing null removes the key.
		return getBOOLEANProperty(WIN_INET_EXTENSIONS, null);
	}

	public void setUseWinInetExtensions(Boolean b)
	{
		setBOOLEANProperty(WIN_INET_EXTENSIONS, b);
	}

	public static final String WIN_INET_EXTENSIONS_ENABLE_EMBEDDED = "WinInetExtensionsEnableEmbedded";
	public Boolean willUseWinInetExtensionsEmbedded()
	{
		return getBOOLEANProperty(WIN_INET_EXTENSIONS_ENABLE_EMBEDDED, null);
	}

	public void setUseWinInetExtensionsEmbedded(Boolean b)
	{
		setBOOLEANProperty(WIN_INET_EXTENSIONS_ENABLE_EMBEDDED, b);
	}

	public static final String WIN_INET_CACHE_EXTENSIONS = "WinInetCacheExtensionsEnable";

	public boolean willUseWinInetCacheExtensions()
	{
		// A plain boolean, unlike the two tri-state extension settings above; it defaults to true.
		return getBooleanProperty(WIN_INET_CACHE_EXTENSIONS, true);
	}

	// tri-state prop
	public static final String INTERNET_EXPLORER_PM_APIS = "UseIePmApi";
	public Boolean willUseIePmApis()
	{
		return getBOOLEANProperty(INTERNET_EXPLORER_PM_APIS, null);
	}

	public void setUseIePmApis(Boolean usepmapis)
	{
		setBOOLEANProperty(INTERNET_EXPLORER_PM_APIS, usepmapis);
	}

	public static final String IE_USE_PROXY_STUB_EMBEDDED = "IeUseProxyStubEmbedded";

	public boolean useProxyStubsForEmbeddedBrowsers()
	{
		// The stubs default to on for embedded browsers and off for launched ones.
		return getBooleanProperty(IE_USE_PROXY_STUB_EMBEDDED, true);
	}

	public void setUseProxyStubsForEmbeddedBrowsers(boolean usestubs)
	{
		setBooleanProperty(IE_USE_PROXY_STUB_EMBEDDED, usestubs);
	}

	public static final String IE_USE_PROXY_STUB_LAUNCHED = "IeUseProxyStubOnLaunch";

	public boolean useProxyStubsForLaunchedBrowsers()
	{
		return getBooleanProperty(IE_USE_PROXY_STUB_LAUNCHED, false);
	}

	public void setUseProxyStubsForLaunchedBrowsers(boolean usestubs)
	{
		setBooleanProperty(IE_USE_PROXY_STUB_LAUNCHED, usestubs);
	}

	/**
	 * Whether the browser stays proxified until it is terminated.
	 */
	public static final String KEEP_BROWSER_PROXIFIED_UNTIL_TERMINATED = "KeepBrowserProxifiedUntilTerminated";

	public boolean keepBrowserProxifiedUntilTerminated()
	{
		return getBooleanProperty(KEEP_BROWSER_PROXIFIED_UNTIL_TERMINATED, true);
	}

	public void setKeepBrowserProxifiedUntilTerminated(boolean keep)
	{
		setBooleanProperty(KEEP_BROWSER_PROXIFIED_UNTIL_TERMINATED, keep);
	}

	/**
	 * Flags used when refreshing the browser's settings.
	 */
	public static final String BROWSER_REFRESH_FLAGS = "BrowserRefreshSettingsFlags";

	public int getBrowserRefreshFlags()
	{
		// Defaults to 0 flags when the key is unset or not an integer.
		return getIntProperty(BROWSER_REFRESH_FLAGS, 0);
	}

	/**
	 * Extra command line options for launching Internet Explorer.
	 * @return The configured options as an array of strings, or the provided default value
	 */
	public static final String INTERNET_EXPLORER_COMMAND_LINE_OPTS = "InternetExplorerCommandLineOptions";

	public String[] getInternetExplorerCommandLineOpts(String... def)
	{
		// Without default arguments the result is an empty array when the key is unset or cannot
		// be decoded.
		return getStringArrayProperty(INTERNET_EXPLORER_COMMAND_LINE_OPTS, def);
	}

	public static final String RECORDER_MAX_WAIT = "RecordingTransactionProcessorMaxFinishDelay";

	/**
	 * When the Recorder stops recording, the processor will exit processing data either
	 * when there is an exit condition or when this timeout has passed, whichever comes first.
	 * @return
	 *     The default duration to wait until expiry
	 */
	public Duration getRecordingProcessorMaxWait()
	{
		return getDurationProperty(RECORDER_MAX_WAIT, 1, Duration.Unit.MINUTES);
	}

	/**
	 * The time the application will wait for a browser to launch.
	 */
	public static final String BROWSER_LAUNCH_TIMEOUT = "BrowserLaunchTimeout";

	public Duration getBrowserLaunchTimeout()
	{
		// Defaults to 30 seconds. An unparsable stored value is removed.
		return getDurationProperty(BROWSER_LAUNCH_TIMEOUT, 30, Duration.Unit.SECONDS);
	}

	public static final String ALLOWED_FILE_MODIFICATION_GRANULARITY = "AllowedFileModificationGranularity";

	/**
	 * The tolerated variation in a file's modification time for it to still
	 * be considered unchanged.
	 */
	public Duration getAllowedFileModificationGranularity()
	{
		// Defaults to 4 seconds.
		return getDurationProperty(ALLOWED_FILE_MODIFICATION_GRANULARITY, 4, Duration.Unit.SECONDS);
	}

	public static final String ENGINE_POST_MORTEM_STOP_RETRY_DELAY = "EnginePostMortemStopRetryDelay";

	/**
	 * The delay before retrying a stop command to a load engine whose status could not be determined.
	 */
	public Duration getEnginePostMortemStopRetryDelay()
	{
		// The engine and agent retry delays both default to 15 seconds.
		return getDurationProperty(ENGINE_POST_MORTEM_STOP_RETRY_DELAY, 15, Duration.Unit.SECONDS);
	}

	public static final String AGENT_POST_MORTEM_STOP_RETRY_DELAY = "AgentPostMortemStopRetryDelay";

	/**
	 * The delay before retrying a stop command to a server monitoring agent whose status could not be determined.
	 */
	public Duration getAgentPostMortemStopRetryDelay()
	{
		return getDurationProperty(AGENT_POST_MORTEM_STOP_RETRY_DELAY, 15, Duration.Unit.SECONDS);
	}

	public static final String GUI_DEADLOCK_POLLING = "GuiDeadlockPolling";

	/**
	 * Whether GUI thread deadlock detection polling is enabled; true by default.
	 */
	public boolean isGuiDeadlockDetectionPollingEnabled()
	{
		// A stored value other than "true" turns polling off.
		return getBooleanProperty(GUI_DEADLOCK_POLLING, true);
	}

	public void setGuiDeadlockDetectionPolling(boolean enabled)
	{
		setBooleanProperty(GUI_DEADLOCK_POLLING, enabled);
	}

	public static final String PERFORMANCE_COUNTER_REFRESH_INTERVAL = "PerformanceCounterRefreshInterval";

	public Duration getDefaultPerformanceCounterRefreshInterval()
	{
		return getDurationProperty(PERFORMANCE_COUNTER_REFRESH_INTERVAL, 10, Duration.Unit.SECONDS);
	}

	public static final String PERFORMANCE_COUNTER_SUGGESTED_READ_REFRESH_LATENCY = "PerformanceCounterSuggestedReadRefreshLatency";

	public Duration getDefaultPerformanceCounterReadRefreshLatency()
	{
		// Defaults to 200 milliseconds.
		return getDurationProperty(PERFORMANCE_COUNTER_SUGGESTED_READ_REFRESH_LATENCY, 200, Duration.Unit.MILLISECONDS);
	}

	public static final String MAX_LOADTEST_STOP_DELAY = "MaxLoadtestStopDelay";

	/**
	 * The maximum time to wait for a load test to stop.
	 * @return
	 */
	public Duration getMaxLoadtestStopDelay()
	{
		// Defaults to 8 hours.
		return getDurationProperty(MAX_LOADTEST_STOP_DELAY, 8, Duration.Unit.HOURS);
	}

	public static final String MAX_SERVER_MONITORING_PREPARATION_DELAY = "MaxServerMonitorPreparationDelay";

	public Duration getMaxServerMonitorPreparationDelay()
	{
		return getDurationProperty(MAX_SERVER_MONITORING_PREPARATION_DELAY, 1, Duration.Unit.MINUTES);
	}

	// Should we collect transaction metrics?
	public static final String COLLECT_TRANSACTION_METRICS = "CollectTransactionMetrics";

	public boolean isTransactionMetricCollectionEnabled()
	{
		// The collection flags below default to true, except average waiting users.
		return getBooleanProperty(COLLECT_TRANSACTION_METRICS, true);
	}

	public void setTransactionMetricCollectionEnabled(boolean enabled)
	{
		setBooleanProperty(COLLECT_TRANSACTION_METRICS, enabled);
	}

	// Should we collect detailed page duration metrics?
	public static final String COLLECT_DETAILED_PAGE_DURATION_METRICS = "CollectDetailedPagedurationMetrics";

	public boolean isDetailedPageDurationCollectionEnabled()
	{
		return getBooleanProperty(COLLECT_DETAILED_PAGE_DURATION_METRICS, true);
	}

	public void setDetailedPageDurationCollectionEnabled(boolean enabled)
	{
		setBooleanProperty(COLLECT_DETAILED_PAGE_DURATION_METRICS, enabled);
	}

	public static final String COLLECT_STANDARD_DEVIATION = "CollectStandardDeviation";

	public boolean isStandardDeviationCollectionEnabled()
	{
		return getBooleanProperty(COLLECT_STANDARD_DEVIATION, true);
	}

	public void setStandardDeviationCollectionEnabled(boolean enabled)
	{
		setBooleanProperty(COLLECT_STANDARD_DEVIATION, enabled);
	}

	private static final String COLLECT_AVERAGE_WAITING_USERS = "CollectAverageWaitingUsers";

	/**
	 * Whether average waiting user metrics are collected; false by default.
	 */
	public boolean isAverageWaitingUserCollectionEnabled()
	{
		return getBooleanProperty(COLLECT_AVERAGE_WAITING_USERS, false);
	}

	public void setAverageWaitingUserCollectionEnabled(boolean enabled)
	{
		setBooleanProperty(COLLECT_AVERAGE_WAITING_USERS, enabled);
	}

	public static final String CONTENT_VIEWER_PASSTHROUGH = "ContentViewerPassthroughEnabled";

	// Enabled by default on OS X only
	public boolean isContentViewerPassthroughEnabled()
	{
		// The default depends on the platform: true on OS X and false elsewhere. A stored value
		// takes precedence on every platform.
		if (SystemFactory.getInstance().getSystem().isOSX())
		{
			return getBooleanProperty(CONTENT_VIEWER_PASSTHROUGH, true);
		}
		else
		{
			return getBooleanProperty(CONTENT_VIEWER_PASSTHROUGH, false);
		}
	}

	public void setContentViewerPassthroughEnabled(boolean enabled)
	{
		setBooleanProperty(CONTENT_VIEWER_PASSTHROUGH, enabled);
	}

	public static final String PARTIAL_TEST_RESULTS_RECOVER = "PartialTestResultsRecoverEnabled";

	public boolean isPartialTestResultsRecoverEnabled()
	{
		// Defaults to false.
		return getBooleanProperty(PARTIAL_TEST_RESULTS_RECOVER, false);
	}

	//-----------------------------------------
	// Basic application duration goal settings
	//-----------------------------------------

	public static final String DEFAULT_PAGE_DURATION_GOAL = "DefaultPageDurationGoal";

	public int getDefaultPageDurationGoal()
	{
		// 2 seconds by default
		return getIntProperty(DEFAULT_PAGE_DURATION_GOAL, 2000);
	}

	public void setDefaultPageDurationGoal(int milliseconds)
	{
		setProperty(DEFAULT_PAGE_DURATION_GOAL, Integer.toString(milliseconds));
	}

	public static final String DEFAULT_TXN_DURATION_GOAL = "DefaultTransactionDurationGoal";

	public int getDefaultTransactionDurationGoal()
	{
		// -1 when the key is unset or not an integer.
		return getIntProperty(DEFAULT_TXN_DURATION_GOAL, -1);
	}

	public void setDefaultTransactionDurationGoal(int milliseconds)
	{
		setProperty(DEFAULT_TXN_DURATION_GOAL, Integer.toString(milliseconds));
	}

	/**
	 * The default page failure rate goal.
	 */
	public static final String DEFAULT_PAGE_FAILURE_RATE_GOAL = "DefaultPageFailureRateGoal";

	public float getDefaultPageFailureRateGoal()
	{
		// Defaults to 0.1 when the key is unset or unparsable.
		return getFloatProperty(DEFAULT_PAGE_FAILURE_RATE_GOAL, 0.1F);
	}

	public void setDefaultPageFailureRateGoal(float rate)
	{
		setProperty(DEFAULT_PAGE_FAILURE_RATE_GOAL, Float.toString(rate));
	}

	//--------------------------------------
	// Upgrade/update handling
	//--------------------------------------

	/**
	 * If true, the user is reminded to check for a new version.
	 */
	public static final String NEW_VERSION_CHECK = "NewVersionReminderEnabled";
	public static final String NEW_VERSION_REMINDER_DATE = "NewVersionReminderDate";
	public static final String NEW_VERSION_REMINDER_PERIOD = "NewVersionReminderPeriod";
	public static final String LAST_VERSION_REMINDED = "LastVersionReminded";

	public boolean isNewVersionReminderEnabled()
	{
		// Reminders default to on.
		return getBooleanProperty(NEW_VERSION_CHECK, true);
	}

	public void setNewVersionReminderEnabled(boolean enabled)
	{
		setBooleanProperty(NEW_VERSION_CHECK, enabled);
	}

	/**
	 * The date the user was reminded that they should check for a new version,
	 * or null if never.
	 */
	public Date getNewVersionReminderDate()
	{
		// Null when never set; the value is stored as epoch milliseconds.
		return getDateProperty(NEW_VERSION_REMINDER_DATE);
	}

	public void setNewVersionReminderDate(Date date)
	{
		setDateProperty(NEW_VERSION_REMINDER_DATE, date);
	}

	/**
	 * The period between reminders that the user should check for a new version.
	 */
	public int getNewVersionReminderPeriod()
	{
		// Defaults to 7 when the key is unset or not an integer.
		return getIntProperty(NEW_VERSION_REMINDER_PERIOD, 7);
	}

	public void setNewVersionReminderPeriod(int period)
	{
		setProperty(NEW_VERSION_REMINDER_PERIOD, Integer.toString(period));
	}

	/**
	 * The version that the user was last reminded about.
	 */
	public int getLastVersionReminded()
	{
		// Defaults to 0 when the key is unset or not an integer.
		return getIntProperty(LAST_VERSION_REMINDED, 0);
	}

	public void setLastVersionReminded(int version)
	{
		setProperty(LAST_VERSION_REMINDED, Integer.toString(version));
	}
	
	private static final String FIELD_VALUE_DISPLAY_SIZE_LIMIT = "FieldValueDisplaySizeLimit";

	//--------------------------------------
	// Response masking
	//--------------------------------------

	private static final String CONTENT_VIEW_STATUS_CODE_MASKING = "ContentViewStatusCodeMasking";

	public boolean isContentViewerStatusCodeMaskingEnabled()
	{
		// Masking defaults to on.
		return getBooleanProperty(CONTENT_VIEW_STATUS_CODE_MASKING, true);
	}

	//---------------------------------------
	// Engine types
	//---------------------------------------

	public static final int ENGINE_TYPE_LOCAL = 0;
	public static final int ENGINE_TYPE_REMOTE = 1;
	public static final int ENGINE_TYPE_CLOUD = 2;

	private static final String last_engine_type_added = "last_engine_type_added";

	public int getLastEngineTypeAdded()
	{
		// Defaults to 0, the value of ENGINE_TYPE_LOCAL.
		return getIntProperty(last_engine_type_added, 0);
	}

	public void setLastEngineTypeAdded(int type)
	{
		setProperty(last_engine_type_added, Integer.toString(type));
	}

	private static final String CLOUD_ENGINE_AUTO_ENABLE_RETRY_TIMEOUT = "CloudEngineAutoEnableRetryTimeout";

	public Duration getCloudEngineAutoEnableRetryTimeout()
	{
		// Defaults to 15 minutes.
		return getDurationProperty(CLOUD_ENGINE_AUTO_ENABLE_RETRY_TIMEOUT, 15, Duration.Unit.MINUTES);
	}

	/**
	 * Whether to connect to cloud engines automatically on startup.
	 */
	private static final String CLOUD_ENGINE_CONNECT_ON_STARTUP = "CloudEngineConnectOnStartup";

	public boolean willAutoConnectToCloudEnginesOnStartup()
	{
		// Auto-connect defaults to on.
		return getBooleanProperty(CLOUD_ENGINE_CONNECT_ON_STARTUP, true);
	}

	public void setAutoConnectToCloudEnginesOnStartup(boolean autoconnect)
	{
		setBooleanProperty(CLOUD_ENGINE_CONNECT_ON_STARTUP, autoconnect);
	}

	/**
	 * A capacity override for cloud engines; -1 if unset.
	 */
	private static final String CLOUD_ENGINE_CAPACITY_OVERRIDE = "CloudEngineCapacityOverride";
	
	public int getCloudEngineCapacityOverride()
	{
		// -1 when the key is unset or not an integer.
		return getIntProperty(CLOUD_ENGINE_CAPACITY_OVERRIDE, -1);
	}

	// --------------------------------------------
	//   Engine log
	// --------------------------------------------

	/**
	 * Desired size limit of engine log response captures;
	 *
	 * @return 1MB by default
	 */
	public int getEngineLogSizeCaptureLimit()
	{
		// The default is 1024 × 1024 = 1,048,576.
		return getIntProperty("LoadEngineLogSizeCaptureLimit", 1024 * 1024);
	}

	/**
	 * The limit on live engine log captures, in bytes.
	 *
	 * @return 30MB by default
	 */
	public int getEngineLiveLogSizeCaptureLimit()
	{
		// The default is 30 × 1024 × 1024 = 31,457,280.
		return getIntProperty("LoadEngineLiveLogSizeCaptureLimit", 30 * 1024 * 1024);
	}

	/**
	 * Defaults to the engine log capture limit.
	 */
	public int getServerAgentLogSizeCaptureLimit()
	{
		// The engine limit is evaluated first and becomes the default, so an unset agent key
		// follows any configured engine limit.
		return getIntProperty("ServerAgentLogSizeCaptureLimit", getEngineLogSizeCaptureLimit());
	}

	/**
	 * Defaults to the engine live log capture limit.
	 */
	public int getServerAgentLiveLogSizeCaptureLimit()
	{
		return getIntProperty("ServerAgentLiveLogSizeCaptureLimit", getEngineLiveLogSizeCaptureLimit());
	}

	//--------------------------------------
	// Hostname resolution
	//--------------------------------------

	public static final String HOSTNAME_LOAD_BALANCING = "HostnameLoadBalancing";

	public boolean getHostnameLoadBalancing()
	{
		// Defaults to true.
		return getBooleanProperty(HOSTNAME_LOAD_BALANCING, true);
	}

	public void setHostnameLoadBalancing(boolean enable)
	{
		setBooleanProperty(HOSTNAME_LOAD_BALANCING, enable);
	}

	/**
	 * The time-to-live for hostname lookups; 30 seconds by default,
	 * null if set to NONE.
	 */
	public static final Duration HOSTNAME_LOOKUP_DEFAULT_TTL = new Duration(30, Duration.Unit.SECONDS);
	private static final String HOSTNAME_LOOKUP_NO_TTL = "NONE";

	public static final String HOSTNAME_LOOKUP_TTL = "HostnameLookupTTL";

	public Duration getHostnameLookupTTL()
	{
		String value = getProperty(HOSTNAME_LOOKUP_TTL);
		// "NONE" in any letter case means no TTL and returns null. equalsIgnoreCase(null) is
		// false, so a missing key passes on and yields the 30-second default, as does an invalid
		// value, which is logged.
		if (HOSTNAME_LOOKUP_NO_TTL.equalsIgnoreCase(value))
			return null;
		try
		{
			if (value != null)
				return Duration.parsePersistantString(value);
		}
		catch (IllegalArgumentException iae)
		{
			Debug.log.out("SystemProperties.getHostnameLookupTTL() - invalid value", iae);
		}
		return HOSTNAME_LOOKUP_DEFAULT_TTL;
	}

	/**
	 * @param ttl The hostname lookup TTL, or <code>null</code> for none
	 */
	public void setHostnameLookupTTL(Duration ttl)
	{
		// Null is written as "NONE" rather than removing the key, because a missing key reads back
		// as the 30-second default.
		String value = HOSTNAME_LOOKUP_NO_TTL;
		if (ttl != null)
			value = ttl.toPersistantString();

		setProperty(HOSTNAME_LOOKUP_TTL, value);
	}

	/*
	 * Whether each virtual user keeps its own hostname cache.
	 */
 	public static final String PER_VU_HOSTNAME_CACHE = "PerVuHostnameCache";

	 public boolean getPerVuHostnameCache()
	 {
		 // The per-VU cache defaults to on and its expiration checks to off.
		 return getBooleanProperty(PER_VU_HOSTNAME_CACHE, true);
	 }

	 public void setPerVuHostnameCache(boolean enable)
	 {
		 setBooleanProperty(PER_VU_HOSTNAME_CACHE, enable);
	 }

	/*
	 * Whether per-VU hostname cache entries are checked for expiration.
	 */
	public static final String PER_VU_HOSTNAME_CACHE_RECHECK = "PerVuHostnameCacheCheckExpiration";

	public boolean getPerVuHostnameCacheCheckExpirations()
	{
		return getBooleanProperty(PER_VU_HOSTNAME_CACHE_RECHECK, false);
	}

	public void setPerVuHostnameCacheCheckExpirations(boolean enable)
	{
		setBooleanProperty(PER_VU_HOSTNAME_CACHE_RECHECK, enable);
	}

	/**
	 * The maximum number of IP addresses tried when connecting to a hostname.
	 */
	private static final String MAX_IP_CONNECTION_ATTEMPTS_PER_HOSTNAME = "MaxIPConnectionAttemptsPerHostname";

	public int getMaxIpConnectionAttemptsPerHostname()
	{
		// Defaults to 5 attempts when the key is unset or not an integer.
		return getIntProperty(MAX_IP_CONNECTION_ATTEMPTS_PER_HOSTNAME, 5);
	}

	public void setMaxIpConnectionAttemptsPerHostname(int attempts)
	{
		setProperty(MAX_IP_CONNECTION_ATTEMPTS_PER_HOSTNAME, Integer.toString(attempts));
	}

	private static final String SHOW_64BIT_AMAZON_IMAGES = "Show64bitAmazonImages";

	public boolean getShow64bitAmazonImages()
	{
		return getBooleanProperty(SHOW_64BIT_AMAZON_IMAGES, false);
	}

	public void setShow64bitAmazonImages()
	{
		// Takes no argument and can only turn the flag on; turning it off means removing the key.
		setBooleanProperty(SHOW_64BIT_AMAZON_IMAGES, true);
	}

	//--------------------------------------
	// Engine powerdown
	//--------------------------------------

	private static final String IDLE_TERMINATION_DURATION = "IdleEngineTerminationDuration";

	/**
	 * The idle period after which the engine is powered down.
	 */
	public Duration getIdleEngineTerminationDuration()
	{
		// Defaults to 30 minutes.
		return getDurationProperty(IDLE_TERMINATION_DURATION, 30, Duration.Unit.MINUTES);
	}

	public void setIdleEngineTerminationDuration(Duration duration)
	{
		setProperty(IDLE_TERMINATION_DURATION, duration.toPersistantString());
	}

	private static final String IDLE_TERMINATION_ENABLED = "IdleEngineTerminationEnabled";

   /**
    * Whether idle engines are powered down.
    */
   public boolean isIdleEngineTerminationEnabled()
   {
      // Defaults to false, so idle engines stay up unless this is enabled.
      return getBooleanProperty(IDLE_TERMINATION_ENABLED, false);
   }

   public void setIdleEngineTerminationEnabled(boolean enabled)
   {
      setBooleanProperty(IDLE_TERMINATION_ENABLED, enabled);
   }

	private static final String IDLE_TERMINATION_COMMAND = "IdleEngineTerminationCommand";

	/**
	 * The command called to power down the engine
	 * @return The configured command, or the platform's default shutdown command
	 */
	public String getIdleEngineTerminationCommand()
	{
		String result = getProperty(IDLE_TERMINATION_COMMAND);
		if (result == null)
		{
			// With no configured command the platform decides: Windows gets a shutdown.exe
			// invocation and every other system a sudo shutdown. The command is only returned
			// here, not run.
			if (SystemFactory.getInstance().getSystem().isWindows())
			{
				result = "shutdown.exe /s";
			}
			else
			{
				result = "sudo /sbin/shutdown -h now";	
			}
		}

		return result;
	}

    //--------------------------------------
    // Experimental features
    //--------------------------------------

   private static final String PRECOMPILED_REPORT_EXPORT_ENABLED = "EnablePrecompiledReportExport";

   public boolean isPrecompiledReportExportEnabled()
   {
      // Defaults to false.
      return getBooleanProperty(PRECOMPILED_REPORT_EXPORT_ENABLED, false);
   }

   private static final String SCRIPTING_ENABLED = "EnableScripting";

   public boolean isScriptingEnabled()
   {
      // Scripting and cookie processors default to on; experimental features default to off.
      return getBooleanProperty(SCRIPTING_ENABLED, true);
   }

   private static final String EXPERIMENTAL_ENABLED = "EnableExperimental";

   public boolean isExperimentalFeaturesEnabled()
   {
      return getBooleanProperty(EXPERIMENTAL_ENABLED, false);
   }

   private static final String COOKIE_PROCESSORS_ENABLED = "EnableCookieProcessors";

   public boolean isCookieProcessorAvailable()
   {
		return getBooleanProperty(COOKIE_PROCESSORS_ENABLED, true);
   }

   private static final String DETAILED_AUTHENTICATION_FIELDS = "DetailedAuthenticationFields";

   /**
    * Whether detailed authentication fields are shown.
    *
    * @return
    */
   public boolean showDetailedAuthenticationFields()
   {
      // Defaults to false.
      return getBooleanProperty(DETAILED_AUTHENTICATION_FIELDS, false);
   }

   private static final String TESTCASE_EDITOR_SHOW_INTERCEPT_TRANSACTIONS = "TestcaseEditorShowInterceptTransactions";

   public boolean getShowInterceptsInEditor()
   {
      // Intercepts default to hidden and pending activity to shown.
      return getBooleanProperty(TESTCASE_EDITOR_SHOW_INTERCEPT_TRANSACTIONS, false);
   }

   public void setShowInterceptsInEditor(boolean showintercepts)
   {
      setBooleanProperty(TESTCASE_EDITOR_SHOW_INTERCEPT_TRANSACTIONS, showintercepts);
   }

   private static final String TESTCASE_EDITOR_SHOW_PENDING_TRANSACTIONS = "TestcaseEditorShowPendingTransactions";

   /**
    * Whether pending activity is shown in the editor.
    * By default, it is shown.
    */
   public boolean getShowPendingActivityInEditor()
   {
      return getBooleanProperty(TESTCASE_EDITOR_SHOW_PENDING_TRANSACTIONS, true);
   }

   public void setShowPendingActivityInEditor(boolean show_pending)
   {
      setBooleanProperty(TESTCASE_EDITOR_SHOW_PENDING_TRANSACTIONS, show_pending);
   }

   private static final String TESTCASE_EDITOR_ENABLE_ALL_COLUMNS = "TestcaseEditorEnableAllColumns";

   /**
    * Whether all columns are enabled in the testcase editor.
    * By default, they are not.
    */
   public boolean getEnableAllColumnsInTestcaseEditor()
   {
      // Defaults to false.
      return getBooleanProperty(TESTCASE_EDITOR_ENABLE_ALL_COLUMNS, false);
   }

   public void setEnableAllColumnsInTestcaseEditor(boolean showall)
   {
      setBooleanProperty(TESTCASE_EDITOR_ENABLE_ALL_COLUMNS, showall);
   }

   public static final String FILTER_IP6_ADDRESSES = "FilterIpv6Addresses";

	public Boolean getFilterIp6Addresses()
	{
		// null if unset
		return getBOOLEANProperty(FILTER_IP6_ADDRESSES, null);
   }

   public void setFilterIp6Addresses(Boolean filter)
   {
	   setBOOLEANProperty(FILTER_IP6_ADDRESSES, filter);
   }

   // ----------------------------
   // Navigator
   // ----------------------------

   public static final String NAVIGATOR_UNDO_DEPTH = "NavigatorUndoDepth";

   public int getNavigatorUndoDepth()
   {
      // Defaults to 1 when the key is unset or not an integer.
      return getIntProperty(NAVIGATOR_UNDO_DEPTH, 1);
   }

   public static final String NAVIGATOR_LINKED = "NavigatorLinked";

   public boolean getNavigatorLinked()
   {
      // Defaults to false.
      return getBooleanProperty(NAVIGATOR_LINKED, false);
   }

   // ----------------------------
   // Analysis
   // ----------------------------

   private static final String SHOULD_PARSE_JSON = "ShouldParseJSON";

   public boolean getShouldParseJSON()
   {
      // The JSON and XML parsing flags all default to true.
      return getBooleanProperty(SHOULD_PARSE_JSON, true);
   }

   public void setShouldParseJSON(boolean value)
   {
      setBooleanProperty(SHOULD_PARSE_JSON, value);
   }
   
   private static final String SHOULD_PARSE_JSON_IN_FORM_FIELDS = "ShouldParseJSONInFormFields";

   public boolean getShouldParseJSONInFormFields()
   {
      return getBooleanProperty(SHOULD_PARSE_JSON_IN_FORM_FIELDS, true);
   }

   public void setShouldParseJSONInFormFields(boolean value)
   {
      setBooleanProperty(SHOULD_PARSE_JSON_IN_FORM_FIELDS, value);
   }

   private static final String SHOULD_PARSE_XML = "ShouldParseXML";

   /**
    * @return true if XML should be parsed during analysis
    */
   public boolean getShouldParseXML()
   {
      return getBooleanProperty(SHOULD_PARSE_XML, true);
   }

   public void setShouldParseXML(boolean value)
   {
      setBooleanProperty(SHOULD_PARSE_XML, value);
   }
   
   private static final String SHOULD_PARSE_XML_IN_FORM_FIELDS = "ShouldParseXMLInFormFields";

   /**
    * @return true if XML in form fields should be parsed during analysis
    */
   public boolean getShouldParseXMLInFormFields()
   {
      return getBooleanProperty(SHOULD_PARSE_XML_IN_FORM_FIELDS, true);
   }

   public void setShouldParseXMLInFormFields(boolean value)
   {
      setBooleanProperty(SHOULD_PARSE_XML_IN_FORM_FIELDS, value);
   }

   /**
	 * Whether fields are parsed in content compare.
	 */
   private static final String PARSE_FIELDS_IN_CONTENT_COMPARE = "ParseFieldsInContentCompare";

	public boolean getParseFieldsInContentCompare()
	{
		// Defaults to true.
		return getBooleanProperty(PARSE_FIELDS_IN_CONTENT_COMPARE, true);
	}

   public void setParseFieldsInContentCompare(boolean parsefields)
   {
      setBooleanProperty(PARSE_FIELDS_IN_CONTENT_COMPARE, parsefields);
   }

   private static final String MAX_TEST_PLAN_DURATION_DIGITS = "MaxTestPlanDurationDigits";

	/**
	 * The maximum number of digits for test plan durations.
	 */
	public int getMaxTestPlanDurationDigits()
	{
		// Defaults to 2 when the key is unset or not an integer.
		return getIntProperty(MAX_TEST_PLAN_DURATION_DIGITS, 2);
	}

	/**
	 * The delay before a newly highlighted item is unhighlighted.
	 *
	 * @return Always 3 seconds.
	 */
	public Duration getNewItemHighlightDelay()
	{
		// A fixed 3000 ms that is not read from the table.
		return Duration.millisecondsToDuration(3000L);
	}

	private static final String ALLOW_EMBEDDED_BROWSER_COMPARE = "AllowEmbeddedBrowserCompare";

	public boolean willAllowEmbeddedBrowserCompare()
	{
		// Defaults to true.
		return getBooleanProperty(ALLOW_EMBEDDED_BROWSER_COMPARE, true);
	}

	public void setAllowEmbeddedBrowserCompare(boolean value)
	{
		setBooleanProperty(ALLOW_EMBEDDED_BROWSER_COMPARE, value);
	}

	private static final String MINIMUM_ENGINE_COMMAND_THREAD_POOL_SIZE = "MinimumEngineCommandThreadPoolSize";
	private static final String MAXIMUM_ENGINE_COMMAND_THREAD_POOL_SIZE = "MaximumEngineCommandThreadPoolSize";
	private static final String ENGINE_COMMAND_PARALLELISM = "EngineCommandParallelism";

	/**
	 * The minimum size of the thread pool used for sending commands to engines.
	 *
	 * @return The minimum thread pool size, at least 1
	 */
	public int getMinimumEngineCommandThreadPoolSize()
	{
		// there is no reason to have < 1 thread in the pool
		return Math.max(1, getIntProperty(MINIMUM_ENGINE_COMMAND_THREAD_POOL_SIZE, 10));
	}

	public void setMinimumEngineCommandThreadPoolSize(int value)
	{
		setProperty(MINIMUM_ENGINE_COMMAND_THREAD_POOL_SIZE, Integer.toString(value));
	}

	public int getMaximumEngineCommandThreadPoolSize()
	{
		// Clamped to at least 1, so a stored 0 or a negative value gives 1. An unset key gives
		// Integer.MAX_VALUE.
		return Math.max(1, getIntProperty(MAXIMUM_ENGINE_COMMAND_THREAD_POOL_SIZE, Integer.MAX_VALUE));
	}

	public void setMaximumEngineCommandThreadPoolSize(int value)
	{
		setProperty(MAXIMUM_ENGINE_COMMAND_THREAD_POOL_SIZE, Integer.toString(value));
	}

	public int getEngineCommandParallelism()
	{
		// Clamped to at least 1 like the pool sizes; the default is 20.
		return Math.max(1, getIntProperty(ENGINE_COMMAND_PARALLELISM, 20));
	}

	/**
	 * Sets the engine command parallelism.
	 * @param value
	 */
	public void setEngineUploadParallelism(int value)
	{
		// Writes the key read by getEngineCommandParallelism.
		setProperty(ENGINE_COMMAND_PARALLELISM, Integer.toString(value));
	}

   private static final String REMEMBERED_APPLICATION_MODE = "rememberedApplicationMode";

   public ApplicationMode.Mode getRememberedApplicationMode()
   {
      String result = getProperty(REMEMBERED_APPLICATION_MODE, null);
      if (result == null)
      	return null;   	
   	
   	try
   	{
   		// valueOf needs the exact constant name. Any other text gives null instead of an
   		// exception.
   		return ApplicationMode.Mode.valueOf(result); 
		}
		catch (Exception e)
		{
			return null;
		}
      
   }

  	/**
  	 * Sets the default application mode
  	 *
  	 * @param mode A Mode, or null to clear the field
  	 */
   public void setRememberedApplicationMode(ApplicationMode.Mode mode)
   {
   	if (mode == null)
      {
         remove(REMEMBERED_APPLICATION_MODE);
      }
      else
      {
         // Null removes the key, so the getter returns null again.
         setProperty(REMEMBERED_APPLICATION_MODE, mode.toString());
      }
   }

   private static final String ENGINE_CONNECTION_METRIC_DIAGNOSTIC_LOG_PERIOD = "EngineConnectionMetricDiagnosticLogPeriod";

	/**
	 * The period for logging engine connection metric diagnostics,
	 * or null if unset.
	 */
   public Duration getEngineConnectionMetricDiagnosticLogPeriod()
   {
      // Null when unset. A malformed value throws, because this lookup catches nothing.
      return getDurationProperty(ENGINE_CONNECTION_METRIC_DIAGNOSTIC_LOG_PERIOD);
   }

   public void setEngineConnectionMetricDiagnosticLogPeriod(Duration period)
   {
   	if (period == null)
   	{
   		// Null removes the key, matching the getter's null for unset.
   		remove(ENGINE_CONNECTION_METRIC_DIAGNOSTIC_LOG_PERIOD);
		}
		else
		{
			setProperty(ENGINE_CONNECTION_METRIC_DIAGNOSTIC_LOG_PERIOD, period.toPersistantString());
		}
	}

	private static final String PAUSE_DURATION = "pauseDuration";

	public Duration getPauseDuration()
	{
		// The default "2 MINUTES" is parsed like a stored value. A malformed stored value throws,
		// because nothing here catches it.
		return Duration.parsePersistantString(getProperty(PAUSE_DURATION, "2 MINUTES"));
	}

	public void setPauseDuration(Duration pause_duration)
	{
		setProperty(PAUSE_DURATION, pause_duration.toPersistantString());
	}

	private static final String DYNAMIC_REDIRECT_SUPPORT = "DynamicRedirectSupport";

   /**
    * Whether dynamic redirects are supported; false by default.
    */
   public boolean getDynamicRedirectSupport()
   {
      // Defaults to false.
      return getBooleanProperty(DYNAMIC_REDIRECT_SUPPORT, false);
   }

   public void setDynamicRedirectSupport(boolean support)
   {
      setBooleanProperty(DYNAMIC_REDIRECT_SUPPORT, support);
   }
   
   /**
    * The content types that the search view will search through
    */
   private static final String SEARCH_VIEW_CONTENT_TYPES = "SearchViewContentTypes";

   public String getSearchViewContentTypes()
   {
	   // Defaults to a '|'-separated list of content type words.
	   return getProperty(SEARCH_VIEW_CONTENT_TYPES, "text|javascript|json|xml");
   }

   private static final String ACTORS_VIEW_SHOW_ALL_ACTORS = "ActorsViewShowAllActors";
   
   /**
    * Whether the actors view shows all actors.
    *
    * @return false by default
    */
   public boolean getShowAllActors()
   {
      return getBooleanProperty(ACTORS_VIEW_SHOW_ALL_ACTORS, false);
   }
   
   private static final String ENGINE_LIVE_METRIC_CACHE_SIZE = "EngineLiveMetricCacheSize";

	/**
	 * The size of the engine live metric cache.
	 */
	public int getEngineLiveMetricCacheSize()
	{
		// Defaults to 5 when the key is unset or not an integer.
		return getIntProperty(ENGINE_LIVE_METRIC_CACHE_SIZE, 5);
	}

	private static final String KEEP_LOAD_TEST_RUNNING_ON_FATAL_ERROR = "KeepLoadTestRunningOnFatalError";

	/**
	 * @return Whether the load test keeps running after a fatal error; false by default
	 */
	public boolean getKeepLoadTestRunningOnFatalError()
	{
		// Defaults to false.
		return getBooleanProperty(KEEP_LOAD_TEST_RUNNING_ON_FATAL_ERROR, false);
	}

	public void setKeepLoadTestRunningOnFatalError(boolean allowfatal)
	{
		setBooleanProperty(KEEP_LOAD_TEST_RUNNING_ON_FATAL_ERROR, allowfatal);
	}

	private static final String DEMO_INSTALL_WEBPAGE = "http://www.vendor.example/load-testing/demo.html";

	public String getDemoInstallURL()
	{
		return DEMO_INSTALL_WEBPAGE;
	}

	private static final String DEFAULT_REPLAY_RETENTION_LIMIT = "DefaultReplayRetentionLimit";

	public int getDefaultReplayRententionLimit()
	{
		// Defaults to 4 when the key is unset or not an integer.
		return getIntProperty(DEFAULT_REPLAY_RETENTION_LIMIT, 4);
	}

	public void setDefaultReplayRetentionLimit(int limit)
	{
		setProperty(DEFAULT_REPLAY_RETENTION_LIMIT, Integer.toString(limit));
	}

   private static final String EXTENDED_TOOLBAR = "ExtendedToolbar";

   /**
    * Whether the extended toolbar is used; false by default.
    * @return
    */
   public boolean shouldUseExtendedToolbar()
   {
      // Defaults to false.
      return getBooleanProperty(EXTENDED_TOOLBAR, false);
   }

   public void setShouldUseExtendedToolbar(boolean use_extended)
   {
      setBooleanProperty(EXTENDED_TOOLBAR, use_extended);
   }

	private static final String MOST_RECENTLY_USED_PLAY_ACTION = "MostRecentlyUsedPlayAction";

	/**
	 * Returns the command name of the play action most recently used
	 * @return as described, or an empty string if none is known
	 */
	public String getMostRecentlyUsedPlayActionName()
	{
		// The empty string when nothing has been recorded.
		return getProperty(MOST_RECENTLY_USED_PLAY_ACTION, "");
	}

	/**
	 * Sets the name of the last-used play action.
	 * @param name
	 */
	public void setMostRecentlyUsedPlayActionName(String name)
	{
		setProperty(MOST_RECENTLY_USED_PLAY_ACTION, name);
	}

	private static final String RECORDING_PROGRESS_DIALOG_POSITION = "RecordingProgressDialogPosition";

	private static final String RECORDING_PROGRESS_DIALOG_POSITION_X = "RecordingProgressDialogPositionX";

	public int getRecordingProgressDialogPositionX()
	{
		// Each coordinate is -1 when its key is unset or not an integer.
		return getIntProperty(RECORDING_PROGRESS_DIALOG_POSITION_X, -1);
	}

	private static final String RECORDING_PROGRESS_DIALOG_POSITION_Y = "RecordingProgressDialogPositionY";

	public int getRecordingProgressDialogPositionY()
	{
	   return getIntProperty(RECORDING_PROGRESS_DIALOG_POSITION_Y, -1);
	}

	public void setRecordingProgressDialogPosition(int x, int y)
	{
		// Both coordinates are written together, so their keys are set as a pair.
		setProperty(RECORDING_PROGRESS_DIALOG_POSITION_X, Integer.toString(x));
		setProperty(RECORDING_PROGRESS_DIALOG_POSITION_Y, Integer.toString(y));
	}

	private static final String RECORDING_SSL_PROTOCOL_PREFERENCE = "RecordingSslProtocolPreference";

	public String getRecordingSslProtocolPreference()
	{
		// Defaults to "TLS".
		return getProperty(RECORDING_SSL_PROTOCOL_PREFERENCE, "TLS");
	}

	public void setRecordingSslProtocolPreference(String protocol)
	{
		setProperty(RECORDING_SSL_PROTOCOL_PREFERENCE, protocol);
	}

	private static final String USER_DISTRIBUTOR = "UserDistributor";

	/*
	 * The name of the selected user distributor.
	 */
	public String getUserDistributorName()
	{
		// Null when no distributor is stored.
		return getProperty(USER_DISTRIBUTOR);
	}

	public void setUserDistributorName(String distributor)
	{
		setProperty(USER_DISTRIBUTOR, distributor);
	}

	private static final String GREATEST_VERSION_RECORDED = "GreatestVersionRecorded";
	
	/**
	 * @param version
	 */
	public void setGreatestVersionRecorded(int version)
	{
		setProperty(GREATEST_VERSION_RECORDED, Integer.toString(version));
	}

	/**
	 * The greatest version with which this machine recorded.
	 * @return as described, or 0 if never
	 */
	public int getGreatestVersionRecorded()
	{
		// 0 when the key is unset or not an integer.
		return getIntProperty(GREATEST_VERSION_RECORDED, 0);
	}

	private static final String ASM_THREAD_COUNT = "AsmThreadCount";

	public int getAsmThreadCount()
	{
		// Defaults to 4 threads.
		return getIntProperty(ASM_THREAD_COUNT, 4);
	}

	public void setAsmThreadCount(int count)
	{
		setProperty(ASM_THREAD_COUNT, Integer.toString(count));
	}

	public static void replaceInstance(SystemProperties props)
   {
      // Swaps the shared instance without locking and without restoring it; later getInstance
      // calls return it as it is. Passing null makes the next getInstance build and restore a
      // fresh one.
      _prop = props;
   }

	/*
	 * Repositories to which a format upgrade should not be offered.
	 */
	public static final String REPOSITORY_FORMAT_UPGRADE_IGNORE_LIST = "RepositoryFormatUpgradeIgnoreList";

   public void addRepositoryToFormatUpgradeIgnoreList(String file_path)
   {
	   String raw_list = getProperty(REPOSITORY_FORMAT_UPGRADE_IGNORE_LIST);
	   if (raw_list == null)
	   {
		   // The first entry creates a one-element encoded array. Later entries decode the list,
		   // append the path, and re-encode the whole list.
		   setProperty(REPOSITORY_FORMAT_UPGRADE_IGNORE_LIST,StringUtils.encodeArray(new String[] {file_path}));
	   }
	   else
	   {
		   String[] ignore_list = StringUtils.decodeArray(raw_list);
		   ignore_list = ArrayUtils.addTo(ignore_list, file_path);

		   setProperty(REPOSITORY_FORMAT_UPGRADE_IGNORE_LIST, StringUtils.encodeArray(ignore_list));
	   }
   }

   public boolean isRepositoryOnFormatUpgradeIgnoreList(String file_path)
   {
	   String raw_list = getProperty(REPOSITORY_FORMAT_UPGRADE_IGNORE_LIST);
	   if (raw_list == null)
	   {
		   return false;
	   }

	   String[] ignore_list = StringUtils.decodeArray(raw_list);
	   for (String ignored : ignore_list)
	   {
		   // An exact, case-sensitive match on the path as given. Paths are not normalised, so two
		   // spellings of the same file count as different entries.
		   if (file_path.equals(ignored))
		   {
			   return true;
		   }
	   }

	   return false;
   }

	public static final String IE_LAUNCH_32_BIT_OVERRIDE = "IeLaunch32BitOverride";

   /**
    * Whether 32-bit Internet Explorer is forced on launch.
    */
   public boolean isIELaunch32BitOverride()
   {
	   return getBooleanProperty(IE_LAUNCH_32_BIT_OVERRIDE, false);
   }

   private static final String SERVER_MONITORING_BACKGROUND_ALWAYS_ACTIVE = "ServerMonitoringBackgroundAlwaysActive";

   /**
	* Whether server monitoring is always active in the background; true by default.
	*/
	public boolean isServerMonitoringAlwaysBackgroundActive()
	{
		return getBooleanProperty(SERVER_MONITORING_BACKGROUND_ALWAYS_ACTIVE, true);
	}

	private static final String USE_STRICT_HEAD_HTTP_RESPONSE_PARSING = "UseStrictHeadHttpResponseParsing";

	public boolean useStrictHeadHttpResponseParsing()
	{
		return getBooleanProperty(USE_STRICT_HEAD_HTTP_RESPONSE_PARSING, true);
	}

	// <editor-fold desc="Singleton guts">

	/**
	 * The default location of the preferences file.
	 */
	public static final String DEFAULT_PREFERENCES_LOCATION = System.getProperty("user.home") + "/PeltaNor7/.metadata/.plugins/com.dalvinia.util";

	/**
	 * A mutable static set from the user's home folder when the class loads;
	 * setPreferencesFileLocation replaces it.
	 */
	public static String PREFS_FILE_LOCATION = DEFAULT_PREFERENCES_LOCATION;

	/**
	 * Default location of application configuration files, as a relative path
	 */
	public static final String DEFAULT_CONFIG_LOCATION = "config/";

	/**
	 * Folder location for configuration files
	 */
	private static String CONFIG_FILE_LOCATION = DEFAULT_CONFIG_LOCATION;

	/**
	 * Location of the workspace
	 */
	public static String WORKSPACE_LOCATION = null;

	/**
	 * save and restore use this name first. OLD_FILENAME is only read, as restore's fallback.
	 */
	public static final String DEFAULT_FILENAME = "system.properties";
	public static final String OLD_FILENAME = "trainer.cfg";

	/**
	 * The folder where Web Controller data files are stored.
	 */
	public static final String WEB_CONTROLLER_DATA_FOLDER = "WebControllerDataFolder";

	/**
		Joins a parent directory and a child name with '/'.
		@param parent The parent directory, or null
		@param child The child name
		@return the child name alone if the parent is null
	*/
	public static String resolveDirectoryName(String parent, String child)
	{
		// For example, ("data", "run1") gives "data/run1". A null parent returns the child
		// unchanged. The joiner is always '/', not the platform separator.
		if(parent != null) 
			child = parent + '/' + child;
		
		return child;
	}
	
	public String getHeadlessControllerDataFolder()
	{
		// Falls back to an absolute path fixed when the class loaded.
		return getProperty(WEB_CONTROLLER_DATA_FOLDER, WEB_CONTROLLER_DATA_FOLDER_DEFAULT);
	}
	
	
	public void setHeadlessControllerDataFolder(String path)
	{
		setProperty(WEB_CONTROLLER_DATA_FOLDER, path);
	}
	
	
	public void resetHeadlessControllerDataFolder()
	{
		// Writes the default path explicitly rather than removing the key, so the stored value
		// stays fixed even if the default changes.
		setProperty(WEB_CONTROLLER_DATA_FOLDER, WEB_CONTROLLER_DATA_FOLDER_DEFAULT);
	}
	
	
	/**
	 * Made absolute against the process working directory when the class loads.
	 */
	public static final String WEB_CONTROLLER_DATA_FOLDER_DEFAULT = new File("WebControllerData").getAbsolutePath();
	
	
	/**
	 * The folder where Web Controller UI resources are stored.
	 */
	public static final String WEB_CONTROLLER_UI_FOLDER = "WebControllerUIFolder";

	public String getHeadlessControllerUIFolder()
	{
		// Falls back to an absolute path fixed when the class loaded, like the data folder.
		return getProperty(WEB_CONTROLLER_UI_FOLDER, WEB_CONTROLLER_UI_FOLDER_DEFAULT);
	}


	public static final String WEB_CONTROLLER_UI_FOLDER_DEFAULT = new File("WebControllerUI/app").getAbsolutePath();

	/**
	 * The port on which the Web Controller UI is served; 4111 by default.
	 */
	public static final String WEB_CONTROLLER_UI_PORT = "WebControllerUiPort";

	public int getWebControllerUiPort()
	{
		// Defaults to 4111; the secure port below defaults to 4112.
		return getIntProperty(WEB_CONTROLLER_UI_PORT, 4111);
	}
	
	public static final String WEB_CONTROLLER_UI_SECURE_PORT = "WebControllerUiSecurePort";

	public int getWebControllerUiSecurePort()
	{
		return getIntProperty(WEB_CONTROLLER_UI_SECURE_PORT, 4112);
	}

	/**
	 * The host of the distribution bucket from which cloud engines get their installer.
	 */
	public static final String DISTRIBUTION_HOST_PROP = "DistributionHost";

	/**
	 * @param default_host The host used when the setting is not set.
	 */
	public String getDistributionHost(String default_host)
	{
		// There is no built-in default; the caller supplies one.
		return getProperty(DISTRIBUTION_HOST_PROP, default_host);
	}


	/**
	* Properties object.
	*/
	protected static SystemProperties _prop;

	// </editor-fold>
}
