/*
 * Describes an Internet Explorer installation found in the Windows registry and manages its proxy
 * settings, user preferences, cache, cookies and launch. Discovery reads the version and
 * executable path from the machine registry, builds the instance and reads the current user's
 * cache and cookie folders; scanForUpgrade repeats those reads later. The TabProcGrowth preference
 * is captured as a cached registry value and written back directly on save, while recording swaps
 * in a missing-value marker. Launching and cache clearing go through a lazily created launch
 * support object.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.IEBrowserInstance;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;
import com.dalvinia.windows.registry.CachedParameterValue;
import com.dalvinia.windows.registry.CurrentUserReference;
import com.dalvinia.windows.registry.InvalidRegistryTypeException;
import com.dalvinia.windows.registry.MissingParameterValue;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.RegistryType;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The class representing internet explorer.
 */
public class InternetExplorer extends Browser {

	/**
	 * Constructor (only called during installation discovery).
	 */
	private InternetExplorer(String name, String version, String path) throws IOException {
		// The original proxy settings are read first because the working settings are taken from
		// them through getClone. After that, the instance follows system settings and clears cache
		// and cookies by default.
		super(name, version, path);
		reinitializeOriginalProxySettings();
		setProxySettings(super.getOriginalProxySettings().getClone());
		setUseSystemSettings(true);
		setClearCache(true);
		setClearCookies(true);
	}
	
	@Override
	public Set<String> getProcessNames() {
		// The set returned by the superclass must be modifiable, since the IE process name is
		// added to it in place.
		Set<String> result = super.getProcessNames();
		result.add(PROCESS_NAME);
		return result;
	}
		
	@Override
	public boolean isRealBrowsersSupported() {
		return true;
	}
	
	@Override
	public BrowserInstance getBrowserInstance(BrowserContext context) {
		return IEBrowserInstance.createInstance(context);
	}

	@Override
	public BrowserType getType() {
		return BrowserType.InternetExplorer;
	}

	
	@Override
	public void reinitializeOriginalProxySettings() throws IOException {
		BrowserProxySettings settings = 
			WindowsProxySettings.readOriginalWindowsSystemwideProxySettings();
		
		// The same settings object is stored first and then given the user preferences, so the
		// stored original carries them.
		setOriginalProxySettings(settings);

		settings.setBrowserUserPreferences(loadOverwritableUserPreferences());
	}
	
	@Override
	protected Map<String, Serializable> loadOverwritableUserPreferences() throws IOException {
		Map<String, Serializable> prefs = super.loadOverwritableUserPreferences();
		
		// add this parameter to the list
		try {
			// If the Main key or the TabProcGrowth value is absent, NoSuchElementException is
			// caught and the map is returned without a tab growth entry. The key is closed in
			// either case.
			RegistryKey key = USER_PREFERENCE_KEY_MAIN.openKey(1);
			try {
				prefs = new HashMap<String, Serializable>(prefs);  // make modifiable
				
				// The value is kept as a CachedParameterValue, which
				// saveOverwritableUserPreferences restores through restoreValue instead of the
				// normal save path.
				Serializable tabgrow = CachedParameterValue.captureValue(
					USER_PREFERENCE_KEY_MAIN, key, USER_PREFERENCES_TAB_PROC_GROWTH, 
					RegistryType.TYPE_DWORD);
				prefs.put(USER_PREFERENCES_TAB_PROC_GROWTH, tabgrow);
			}
			finally {
				key.close();
			}
		}
		catch (NoSuchElementException nsee) {
			/* no tab growth setting */
		}
		
		return prefs;
	}
	
	
	@Override
	public Map<String, Serializable> getUserPreferencesForRecording() {
		// The inherited map is copied so it stays untouched. The put replaces any captured
		// TabProcGrowth value with a missing-value marker.
		Map<String,Serializable> prefs = 
				new HashMap<String,Serializable>(super.getUserPreferencesForRecording());

		// because IE will have its own default if this one is not specified, we need to
		// delete it temporarily to ensure that IE will use its own default.
		prefs.put(USER_PREFERENCES_TAB_PROC_GROWTH, 
			new MissingParameterValue(USER_PREFERENCE_KEY_MAIN, USER_PREFERENCES_TAB_PROC_GROWTH));
		
		return prefs;
	}
	
	
	@Override
	protected void saveOverwritableUserPreferences(Map<String, Serializable> prefs) throws IOException {
		if (prefs == null)
			return;
		
		// don't modify input
		prefs = new HashMap<String, Serializable>(prefs);
		
		for (Iterator<Map.Entry<String, Serializable>> it = prefs.entrySet().iterator(); 
				it.hasNext();) {
			// Cached registry values restore themselves and are removed from the copy. The
			// superclass then saves only the remaining entries, and the caller's map still holds
			// all of them.
			Object value = it.next().getValue();
			
			// restore value rather than restore cache if value is cached.
			if (value instanceof CachedParameterValue) {
				((CachedParameterValue)value).restoreValue();

				it.remove();
			}
		}
		
		super.saveOverwritableUserPreferences(prefs);
	}
	
	
	/**
	 * Snapshot of one registry value: its location, its type code and the value read. A null value
	 * records that the value did not exist.
	 */
	public static class RegistryResource implements Serializable {
		/**
		 * Stronger equality test.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (! (o instanceof RegistryResource))
				return false;

			RegistryResource that = (RegistryResource)o;
			if (! Utils.equal(this._resource_value, that._resource_value))
				return false;

			if (! Utils.equal(this._storage_reference, that._storage_reference))
				return false;
			
			if (this._reg_type != that._reg_type)
				return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			// The type is left out of the hash, which still agrees with equals, because equal
			// objects share both value and reference.
			return getClass().hashCode() ^ Utils.lookupHash(_resource_value) ^ 
						_storage_reference.hashCode();
		}
		
		/**
		 * Copy of an existing resource with a different value.
		 */
		RegistryResource(RegistryResource clone, Object value) {
			// Keeps the clone's location and type, so restoring the copy writes the new value to
			// the same place with the same type.
			this._storage_reference = clone._storage_reference;
			this._reg_type = clone._reg_type;
			// use passed in value
			this._resource_value = value;
		}
		
		/**
		 * Constructor for resource that can exist but be null.
		 */
		RegistryResource(RegistryReference ref, RegistryKey key, int type, 
		                 String param) throws IOException {
			// Reads by the requested type and, when the stored type differs, retries with the type
			// carried by the exception; a missing value ends the loop with null. For example,
			// asking for type 1 where a DWORD is stored throws with TYPE 4. The next pass then
			// reads an int, and the snapshot keeps type 4. Unsupported type codes are not caught
			// and abort construction.
			Object value = null;
			do {
				try {
					switch (type) {
					case 1: // REG_SZ
						value = key.getStringValue(param);
						break;
					case 2: // REG_EXPAND_SZ
						value = key.getExpandableStringValue(param);
						break;
					case 3: // REG_BINARY
						value = key.getBinaryValue(param);
						break;
					case 4: // REG_DWORD
						value = key.getIntValue(param);
						break;
					case 11: // REG_QWORD
						value = key.getLongValue(param);
						break;
					case 7: // REG_MULTI_SZ
						List<String> values = key.getMultiStringValue(param);
						value = values.toArray(new String[values.size()]);
						
						break;
					default:
						throw new IllegalArgumentException("Unsupported registry type: " + type);
					}
				} catch (InvalidRegistryTypeException irte) {
					// retry with the type actually stored
					type = irte.TYPE;
				} catch (NoSuchElementException nsee) {
					break;
				}
			} while (value == null);		

			this._storage_reference = ref;
			this._resource_value = value;
			this._reg_type = type;
		}


		boolean hasEntry() {
			return (_resource_value != null);
		}
		
		
		/**
		 * Put this value back into the registry.
		 */
		void restore(String val_name) throws IOException {
			// Writes the snapshot back, which deletes the value when the snapshot holds null. If
			// the write is refused with the access-denied code, the current value is re-read with
			// the same type and compared. An equal value means nothing needs changing; any
			// difference rethrows the original error.
			try {
				RegistryKey key = _storage_reference.openKey(2);
				try {
					InternetExplorer.saveValueToRegistry(key, val_name, _reg_type, _resource_value);
				}
				finally {
					key.close();
				}
			}
			catch (CodedSystemException cse) {
				// anything other than access denied is rethrown
				if (cse.ERROR_CODE != 5)
					throw cse;

				// editing read-only key. Check to see if it matches what
				// we are really trying to set:
				RegistryKey query_key = _storage_reference.openKey(1);
				try {
					// If the stored type has changed, the re-read adopts that new type and so
					// never equals this snapshot.
					RegistryResource resource = new RegistryResource(this._storage_reference, query_key, 
					                                                 this._reg_type, val_name);

					if (resource.equals(this))
						return;
				}
				finally {
					query_key.close();
				}
				
				// still need to restore, and we can't edit.
				throw cse;
			}
		}
		
		
		final Object _resource_value;
		private int _reg_type;
		@Deprecated
		private final com.aldelix.win32.RegistryKey _storage_key = null;
		private RegistryReference _storage_reference;

		/**
		 * Upgrades instances serialized without a storage reference.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			// Without a stored reference, the type is guessed from the value's class: String gives
			// 1, byte[] gives 3, Integer 4, Long 11, and an Iterable or String[] gives 7. A null
			// value keeps the default 0, and any other class is rejected. A String never maps to
			// 2, so expandable strings come back as type 1.
			if (_storage_reference == null) {
				// earlier version - not added in by default reader			
				// upgrade to reference
				_storage_reference = _storage_key.upgradeToReference();
				
				// guess on the type based on object
				if (_resource_value instanceof String)
					_reg_type = 1;
				else if (_resource_value instanceof byte[])
					_reg_type = 3;
				else if (_resource_value instanceof Integer)
					_reg_type = 4;
				else if (_resource_value instanceof Long)
					_reg_type = 11;
				else if (_resource_value instanceof Iterable || 
				         _resource_value instanceof String[])
					_reg_type = 7;
				else if (_resource_value != null)
					throw new IllegalArgumentException(
					    "Unsupported resource type: " + _resource_value.getClass());
			}
		}
		
		
		private static final long serialVersionUID = -5605834784250664568L;
	}


	/**
	 * Writes one value by type code, or deletes it when the value is null. The value's class must
	 * match the type. DWORD and QWORD accept any Number and narrow it, so a Long of 4294967297
	 * saved as type 4 becomes 1. Multi-strings accept either a String[] or an Iterable of strings.
	 */
	static void saveValueToRegistry(RegistryKey key, String param, int value_type,
	                                Object value) throws IOException {
		if (value == null) {
			key.deleteValue(param);
			return;
		}
		
		switch (value_type) {
		case 1: // REG_SZ
			key.setStringValue(param, (String)value);
			break;
		case 2: // REG_EXPAND_SZ
			key.setExpandableStringValue(param, (String)value);
			break;
		case 3: // REG_BINARY
			key.setBinaryValue(param, (byte[])value);
			break;
		case 4: // REG_DWORD
			key.setIntValue(param, ((Number)value).intValue());
			break;
		case 11: // REG_QWORD
			key.setLongValue(param, ((Number)value).longValue());
			break;
		case 7: // REG_MULTI_SZ
			if (value instanceof String[])
				key.setMultiStringValue(param, (String[])value);
			else
				key.setMultiStringValue(param, (Iterable<String>)value);
			break;
		default:
			throw new IllegalArgumentException("Unsupported value type: " + value_type);
		}
	}

	
	@Override
	public void setCurrentProxySettings(BrowserLaunchContext launch_context) throws Exception {
		// The systemwide proxy settings are written before the user preferences that the current
		// proxy settings carry.
		WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, launch_context);

		// save preferences related to proxy
		saveOverwritableUserPreferences(getProxySettings().getBrowserUserPreferences());
	}
	
	@Override
	public BrowserProxySettings loadSettingsForRecorder() {
		return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
	}
	
	@Override
	public void clearCache()
	{
		getLaunchSupport().clearCache();
	}
	
	/**
	 * The launch support is created on first use under the instance lock. The field is transient,
	 * so a deserialized instance builds a new one when next needed.
	 */
	private synchronized IeLaunchSupport getLaunchSupport() {
		if (_launch_support == null)
			_launch_support = IeLaunchSupport.createLaunchSupport(this);
		return _launch_support;
	}

	@Override
	public void clearCookies() 
	{
		// Deletes the cookie folder if present, then renames the index file to the backup name and
		// deletes the renamed file. Any failure, including a null cookie folder name, is logged
		// and swallowed.
		try {
			File cookies = new File(_cookie_dirname);
			if (cookies.exists())
				FileUtilities.deleteDirectoryAndContents(cookies);
	
			// remove cookie index files
			String separator = System.getProperty("file.separator");
			File cookie_index_file = new File(_cookie_dirname + separator + COOKIES_INDEX_NAME);
			File cookie_index_file_dest = new File(_cookie_dirname + separator + COOKIES_INDEX_NAME_BAK);
			if (cookie_index_file.exists()) {
				cookie_index_file.renameTo(cookie_index_file_dest);
				cookie_index_file_dest.delete();
			}
		}
		catch (Exception e) {
			// we do not want a failure here to interfere with our actual purpose.
			Debug.log.out("InternetExplorer.clearCookies() - ", e);
		}
	}
	
	public void setCacheDirectoryName(String cache_dirname) {
		this._cache_dirname = cache_dirname;
	}

	public void setCookieDirectoryName(String cookie_dirname) {
		this._cookie_dirname = cookie_dirname;
	}
	
	public String getCacheDirectoryName() {
		return this._cache_dirname;
	}
	
	private static final String CACHE_VALUE = "Cache";
	private static final String COOKIES_VALUE = "Cookies";
	private static final String COOKIES_INDEX_NAME = "index.dat";
	private static final String COOKIES_INDEX_NAME_BAK = "index.dat.bak";
	
	private String _cache_dirname;
	private String _cookie_dirname;
	private transient IeLaunchSupport _launch_support = null;
	public static final String PROCESS_NAME = "iexplore.exe";
	private static final String SETTINGS_KEY = 
			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
	private static final String IE_ROOT = "SOFTWARE\\Microsoft\\Internet Explorer";
	private static final String IE_PATH = 
		"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" +
		PROCESS_NAME.toUpperCase();
	
	
	/**
	 * Method for doing auto-discovery.
	 */
	public static ArrayList<Browser> findInstallations() {
		// Returns null, not an empty list, when the system is not Windows, no usable installation
		// is found or the registry cannot be read. Otherwise it returns a list holding one
		// browser.
		iSystem system = SystemFactory.getInstance().getSystem();
		ArrayList<Browser> result = null;
		
		if (system.isWindows()) {
			try {
				InternetExplorer ie = findInstallationWindows();
				if (ie != null) {
					result = new ArrayList<Browser>(1);
					result.add(ie);
				}
			} catch (IOException ex) {
				Debug.log.out("InternetExplorer.findInstallations() - unable to query IE configuration",
						ex);
			}
		}

		return result;
	}
	
	private static String getInstalledVersion() throws IOException {
		RegistryKey main_key = 
			RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(IE_ROOT, 1);
		try {
			// If Version is missing too, NoSuchElementException propagates. The key is closed
			// either way.
			try {
				return main_key.getStringValue("svcVersion");
			} catch (NoSuchElementException nsee) {
				// just use build number instead
				return main_key.getStringValue("Version");
			}
		} finally {
			main_key.close();
		}
	}
	
	private static String getPathToDefaultExecutable() throws IOException {
		RegistryKey path_key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(
			IE_PATH, 1);
		try {
			// A null name reads the key's default value, which holds the executable path.
			String active_path = path_key.resolveStringValue(null);
			return active_path;
		}
		finally {
			path_key.close();
		}
	}
	
	
	/**
	 * Reads the cache and cookie folders from the current user's shell folders. Each value is
	 * handled on its own, so a missing one leaves only its own field unchanged.
	 */
	private void findTemporaryFilePaths() throws IOException {
		RegistryKey settings_key = RegistryRoot.openRegistryCurrentUserSubKey(SETTINGS_KEY, 
			1);
		try {
			try {
				String cache_dir_name = settings_key.resolveStringValue(CACHE_VALUE);

				this.setCacheDirectoryName(cache_dir_name);
				if (_debug_discovery)
					Debug.log.out("IE cache is at " + cache_dir_name);
			} catch (NoSuchElementException nsee) {
				// leave at default
				Debug.log.out("InternetExplorer.findTemporaryFilePaths() - cache directory name not present.");
			}
			
			try {
				String cookie_dir_name = settings_key.resolveStringValue(COOKIES_VALUE);
				
				this.setCookieDirectoryName(cookie_dir_name);
				if (_debug_discovery)
					Debug.log.out("IE cookies are at " + cookie_dir_name);
			} catch (NoSuchElementException nsee) {
				// leave at default
				Debug.log.out("InternetExplorer.findTemporaryFilePaths() - cookie directory name not present.");
			}			
		}
		finally {
			settings_key.close();
		}
	}
	
	/**
	 * Versions below 5 are rejected, so "4.0" returns null while "11.0" continues; a version
	 * string that cannot be parsed is logged and accepted. A missing entry while reading the
	 * version or path returns null. A failure to read the cache and cookie folders still keeps the
	 * browser.
	 */
	private static InternetExplorer findInstallationWindows() throws IOException {
		InternetExplorer ie = null;

		try {
			String version = getInstalledVersion();
			
			// verify version
			try {
				if (new Version(version).compareTo(new Version(5)) < 0)
					return null;
			} catch (RuntimeException re) {
				Debug.log.out("InternetExplorer.findInstallationWindows() - unable to parse " +
				              "version string \"" + version + '"', re);
			}
			
			// create the browser
			String browser_path = getPathToDefaultExecutable();
			ie = new InternetExplorer("Internet Explorer", version, browser_path);
			ie.setSystemDefault(true);

			try {
				// plug in cache/cookie folder
				ie.findTemporaryFilePaths();
			} catch (IOException ex) {
				// skip this, but note failure
				Debug.log.out("InternetExplorer.findInstallationsWindows() - " +
				              "unable to find cache/cookie folders: ", ex);
			}
		}
		catch (NoSuchElementException nsee) {
			/* missing, necessary registry sub-tree(s): treat as an incomplete
			 * installation and silently fail.
			 */
			if (_debug_discovery)
				Debug.log.out("InternetExplorer.findInstallationWindows() - missing necessary entry, " +
							  "assuming incomplete installation", nsee);
		}
		
		return ie;
	}
	

	static native String detectAutoProxyUrl(int flags, int auto_detect_flags) throws CodedSystemException;

	
	@Override
	protected Process launchNewBrowser(String url, BrowserLaunchContext blc) 
			throws IOException {
		return getLaunchSupport().launch(url, blc);
	}


	@Override
	protected List<String> getExecutionArguments(boolean include_executable, String url,
			BrowserLaunchContext blc) {
		String[] options = getCommandLineOptions(blc);
		// The capacity leaves room for the executable and the URL. Arguments run executable,
		// options, then URL, and a null URL is left off.
		List<String> args = new ArrayList<String>(options.length + 2);
		if (include_executable)
			args.add(getPath());
		Collections.addAll(args, options);
		if (url != null)
			args.add(url);
		return args;
	}
	
	
	/**
	 * @return the version that should be used in the most recent launch.
	 */
	public Version getLaunchVersion() {
		// try to get the version
		try {
			// The registry is read on each call, so an upgrade since discovery is seen. If that
			// read fails, the version stored at discovery is used, and an unparsable stored
			// version throws.
			String ver = getInstalledVersion();
			return new Version(ver);
		}
		catch (Exception ex) {
			String ver = getVersion();
			Debug.log.out("InternetExplorer.getLaunchVersion() - unable to determine currently " +
					"installed version, assuming previously detected value \"" + ver + '"');
			return new Version(ver);
		}
	}
	
	
	@Override
	public void scanForUpgrade() throws IOException {
		// Each refresh runs on its own: a missing entry is logged and the later steps still run.
		// Other IOExceptions propagate and end the scan.
		try {
			setPath(getPathToDefaultExecutable());
		}
		catch (NoSuchElementException nsee) {
			Debug.log.out("InternetExplorer.scanForUpgrade - no path found", nsee);
		}
		
		try {
			setVersion(getInstalledVersion());
		}
		catch (NoSuchElementException nsee) {
			Debug.log.out("InternetExplorer.scanForUpgrade - no version found", nsee);
		}
		
		try {
			this.findTemporaryFilePaths();
		}
		catch (NoSuchElementException nsee) {
			Debug.log.out("InternetExplorer.scanForUpgrade - missing configuration for cookies & cache", nsee);
		}
	}
	
	private String[] getCommandLineOptions(BrowserLaunchContext blc) {
		// Only the external recording window gets extra options. From version 8 on, the
		// new-process switch is "-NoFrameMerging", so 7 passes "-new" and 9 passes
		// "-NoFrameMerging". If the version cannot be read, "-new" is kept.
		if (blc != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW)
			return StringUtils.EMPTY_STRING_ARRAY;
		
		String forcenewproc_arg = "-new";
		try {
			// IE 8 changed the command line argument
			if (getLaunchVersion().compareTo(new Version(8)) >= 0)
				forcenewproc_arg = "-NoFrameMerging";
		}
		catch (Exception ex) {
			Debug.log.out("InternetExplorer.getExecutionArguments: unable to determine IE version", ex);
		}

		return SystemProperties.getInstance().getInternetExplorerCommandLineOpts(forcenewproc_arg);
	}
	
	
	private static final RegistryReference USER_PREFERENCE_KEY_MAIN = new SubKeyReference(
			new CurrentUserReference(), "Software\\Microsoft\\Internet Explorer\\Main");
	
	private static final String USER_PREFERENCES_TAB_PROC_GROWTH = "TabProcGrowth";
	private static final long serialVersionUID = -406616099049617481L;

	
	// MIME types that IE renders natively
	public static boolean isIeNativeRenderableMimeType(String mime) {
		// This is an exact, case-sensitive lookup, and a null type gives false.
		return NATIVE_IE_RENDERER_MIME_TYPES.contains(mime);
	}
	
	/**
	 * Filled only by the static block below with ten types, and not changed anywhere else in this
	 * class.
	 */
	private static final Set<String> NATIVE_IE_RENDERER_MIME_TYPES =
		new HashSet<String>(15);
	static {
		NATIVE_IE_RENDERER_MIME_TYPES.add("application/javascript");
		NATIVE_IE_RENDERER_MIME_TYPES.add("application/x-javascript");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/css");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/html");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/javascript");
		NATIVE_IE_RENDERER_MIME_TYPES.add("text/xml");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/gif");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/jpeg");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/pjpeg");
		NATIVE_IE_RENDERER_MIME_TYPES.add("image/png");
	}	
}
