package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.RegexPlistParser;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Browser representation for Google Chrome.  Knows where to look 
 * for Chrome installations on each platform in order to find its
 * location on the host system.  Knows how to build switches to Chrome
 * for launching.
 * 
 */
public class Chrome extends Browser
{
    /**
     * Set only after every copy in setupBrowserExtensions succeeds. An IOException leaves it
     * false.
     */
    public static boolean SETUP_COMPLETE = false;
    public static final String NAME = TextFactory.getText("Google_Chrome");
    private static final long serialVersionUID = -8367640417209481942L;
    /**
     * Matched as plain string prefixes. For example, "38.0.2125.111" is compatible and
     * "41.0.2272.76" is not.
     */
    private static final String[] COMPATIBLE_VERSION_PREFIXES = new String[]{
            "36", "37", "38", "39", "40"
    };

    /**
     * create an instance for configuration
     * @param name
     * @param ver
     * @param path
     */
    public Chrome(String name, String ver, File path)
    {
        super(name, ver, path);
        // Clearing cache and cookies makes getChromeConfigurationArgs add --incognito. clearCache
        // and clearCookies do nothing for Chrome.
        setUseSystemSettings(true);
        setClearCache(true);
        setClearCookies(true);
    }


    /**
     * Recording continues even after the launched Chrome process exits.
     * 
     * @return true
     */
    @Override
    public boolean getContinueRecordingAfterProcessExit()
    {
        return true;
    }
    

    /**
     * Closes the browser, then terminates remaining Chrome processes.
     * On Windows only the Chrome processes using our temporary profile directory are
     * terminated via PowerShell, waiting at most 10 seconds; on macOS all Chrome
     * processes are terminated with pkill.
     * 
     * @param graceful Whether this is a graceful close or immediate forced close.
     */
    @Override
    public void close(boolean graceful)
    {
    	// The superclass close runs first, and any Chrome processes still left are ended
    	// afterwards.
    	super.close(graceful);
    	
    	iSystem system = SystemFactory.getInstance().getSystem();
    	if ( system.isWindows() ) {
    		try {
    			// Target only Chrome processes with PeltaNor_Chrome_ in their command line (our temp dir)
    			// Use Get-WmiObject and wildcard matching on the command line
    			String psCommand = "Get-WmiObject Win32_Process | Where-Object { $_.Name -eq 'chrome.exe' -and $_.CommandLine -like "
    					+ "'*PeltaNor_Chrome_*' } | ForEach-Object { $_.Terminate() }";
    			// Matches the --user-data-dir name built in getChromeConfigurationArgs, so Chrome
    			// windows started outside this program keep running.
    			ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-Command", psCommand);
    			Process p = builder.start();
    			// Use timed wait to avoid hanging indefinitely if PowerShell gets stuck
    			boolean finished = p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
    			if (finished) {
    				// Any non-zero exit code is logged as "nothing found" and is not treated as a
    				// failure.
    				int exitCode = p.exitValue();
    				if (exitCode == 0) {
    					Debug.log.out("Chrome.close() - Successfully closed recording Chrome processes");
    				}
    				else {
    					Debug.log.out("Chrome.close() - No recording Chrome processes found to close" +
    							" (exit code: " + exitCode + ")");
    				}
    			}
    			else {
    				Debug.log.out("Chrome.close() - PowerShell command timed out after 10 seconds, forcibly destroying process");
    				p.destroyForcibly();
    			}
    		}
    		catch (Exception e) {
    			Debug.log.out("Chrome.close() - Failed to close Chrome processes with PowerShell", e);
    		}
	    }
	    else if ( system.isOSX() ) {
            // Attempt to kill Chrome processes using pkill
            try {
                // Use pkill with -f flag to match full process name pattern
                // "Google Chrome" will match all Chrome processes (browser, helpers, renderers, GPU process, etc.)
                ProcessBuilder builder = new ProcessBuilder("pkill", "-f", "Google Chrome");
                Process p = builder.start();
                
                // Wait for the command to complete
                int exitCode = p.waitFor();
                
                if (exitCode == 0) {
                    Debug.log.out("Chrome.close() - Successfully closed Chrome processes on macOS");
                } else {
                    // Exit code 1 typically means "no processes matched", which is not an error condition
                    Debug.log.out("Chrome.close() - No Chrome processes found to close on macOS (exit code: " + exitCode + ")");
                }
            } catch (Exception e) {
                Debug.log.out("Chrome.close() - Failed to close Chrome processes with pkill on macOS", e);
            }
	    }
    }

    
    /**
     * Checks to ensure that the Browser Extensions are installed on the user's system.
     * Also performs other setup functionality for Chrome.
     * 
     * @param wpicore_source_location - the location of the extensions source
     * @throws IOException If adding extensions files to the proper locations failed.
     */
    public static void setupBrowserExtensions(String wpicore_source_location) throws IOException
    {
        String strDest = SystemProperties.getWorkspaceLocation() + "/browser/";
        File fDest = new File(strDest);
        String strSource = wpicore_source_location + "/browser";  
        File fSource = new File(strSource);
        
        // The URL is injected into the workspace copy, so the injection has to follow this copy.
        FileUtilities.copyDirectory(fSource, fDest);

        // Make sure we reset the contents of Chrome extensions source to match the 
        // current recorder setup
        String strURL = RealBrowserRecorder.getInstance().getRecorderURL();
        injectUrlIntoExtensionSource(SystemProperties.getWorkspaceLocation() + "/browser/chrome/wprecorder.js", strURL);

        // Ensure the user selected start page is added to the user workspace
        strDest = SystemProperties.getWorkspaceLocation() + "/" + SystemProperties.getInstance().getRealBrowserStartPage().getName();
        FileUtilities.copyFile(SystemProperties.getInstance().getRealBrowserStartPage(), new File(strDest));
        
        SETUP_COMPLETE = true;
    }

    /**
     * Gets the browser extension location.
     * 
     * @return the browser extension location
     */
    public static String getBrowserExtensionLocation()
    {
        return SystemProperties.getWorkspaceLocation() + "/browser/chrome";
    }

    /* (non-Javadoc)
     * @see com.aldelix.browser.Browser#isRealBrowsersSupported()
     */
    @Override
    public boolean isRealBrowsersSupported()
    {
        return true;
    }

    @Override
    public boolean needsSoftwareUpdate() {
        // Any version outside COMPATIBLE_VERSION_PREFIXES, including "unknown", reports that an
        // update is needed.
        return !isRealBrowsersVersionCompatible();
    }

    public boolean isRealBrowsersVersionCompatible() {
        for (String compatible_version : COMPATIBLE_VERSION_PREFIXES) {
            if (getVersion().startsWith(compatible_version))
                return true;
        }
        return false;
    }

    @Override
    public BrowserInstance getBrowserInstance(BrowserContext context)
    {
        String path = getPath();
        iSystem system = SystemFactory.getInstance().getSystem();
        if (system.isOSX()) {
	    	// On macOS the stored path is the .app bundle, and the executable lives inside it.
	    	path += "/Contents/MacOS/Google Chrome";
	    }
        return ChromeBrowserInstance.createInstance(path, context);
    }

	@Override
	public BrowserType getType()
	{
		return BrowserType.Chrome;
	}


	@Override
	public void clearCache()
	{
	    // intentionally blank - we use command-line arguments
	}

	@Override
	public void clearCookies()
	{
	    // intentionally blank - we use command-line arguments
	}



	@Override
	public void scanForUpgrade() throws IOException
	{
		// The version is re-read from the directories beside the stored path. loadBrowsers logs
		// any exception from this call and clears that browser's default flag.
		if ( SystemFactory.getInstance().getSystem().isOSX() ) {
			// On macOS the stored path is the .app bundle, so the version comes from its Info.plist.
			setVersion(RegexPlistParser.getVersion(new File(getPath()).getCanonicalPath() + "/Contents/Info.plist"));
			return;
		}
		setVersion(java.util.Objects.requireNonNullElse(determineVersion( new File(getPath())), "unknown"));
	}
	
	
	@Override
	public boolean allowConfigureWhileRunning(boolean real_browser)
	{
		// Configuring while running is allowed only outside real-browser mode.
		return !real_browser;
	}



	@Override
	protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc)
	{
		List<String> args = new ArrayList<String>();
		iSystem system = SystemFactory.getInstance().getSystem();
		if ( !system.isOSX() ) {
			if ( include_executable )
				args.add(getPath());
			args.addAll(getChromeConfigurationArgs());
			// Chromium refuses to run as root without it
			if ( system.isLinux() && "root".equals(System.getProperty("user.name")) )
				args.add("--no-sandbox");
			// The proxy argument is added only for the external recording
			// window.
			if(blc == BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW)
				args.add("--proxy-server=http=127.0.0.1:2525;https=127.0.0.1:2526");
			if ( url != null )
				args.add(url);
		} else if ( system.isOSX() ) {
			// macOS launches go through "open -W -a <app>". -W waits for the app to exit, and
			// everything after --args is passed to Chrome.
			if ( !include_executable )
				throw new IllegalArgumentException("path required on Mac");
			args.clear();
			args.add("open");
			args.add("-W");
			args.add("-a");
			args.add(getPath());
			List<String> chrome_args = getChromeConfigurationArgs();

			// chrome_args always holds --user-data-dir, so this branch always runs.
			if ( !chrome_args.isEmpty() ) {
				args.add("--args");
				
				args.addAll(chrome_args);
				
				// Keep Chrome from restoring the previous session
				args.add("--disable-restore-session-state");
				if ( url != null )
					args.add(url);
			}
		}
		return args;
	}


	private List<String> getChromeConfigurationArgs()
	{
		List<String> args = new LinkedList<String>();
		if ( getClearCache() || getClearCookies() )
			args.add("--incognito");

		// The PeltaNor_Chrome_ marker is what close() matches on Windows. The millisecond
		// timestamp gives each launch a new profile directory with no earlier session in it.
		String tempDir = new File(System.getProperty("java.io.tmpdir"), "PeltaNor_Chrome_" + System.currentTimeMillis()).getPath();
		args.add("--user-data-dir=" + tempDir);

		return args;
	}
	
	/**
	 * Locate any installations of Chrome.
	 *
	 * @return List of any Chrome installations found.
	 */
	public static ArrayList<Browser> findInstallations()
	{
		// This stays null on other platforms, and on Linux without chromium, so callers must handle null.
		ArrayList<Browser> chromes = null;
		iSystem system = SystemFactory.getInstance().getSystem();
		if ( system.isWindows() ) {
			chromes = findInstallationsWindows();
		}
		if ( system.isOSX() ) {
			String [] browsers = {
					"Google Chrome.app"
			};
			chromes = findInstallationsOSX( browsers );
		}
		if ( system.isLinux() && new File("/usr/bin/chromium").exists() ) {
			// Debian's chromium package
			chromes = new ArrayList<Browser>();
			chromes.add(new Chrome(NAME, "unknown", new File("/usr/bin/chromium")));
		}

        if (chromes != null && chromes.size() > 0) {
            // The usage counter is bumped only when at least one installation was found.
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.HAS_SUPPORTED_RB_BROWSER);
        }

		return chromes;
	}

	protected static ArrayList<Browser> findInstallationsOSX(String[] strExeNames) {

		// path to user applications on OSX
		ArrayList<String> vars = new ArrayList<String>();
		vars.add("/Applications/");
		
		String strUserDir;
		strUserDir = System.getenv("HOME");
		vars.add(strUserDir + "/Applications/");
		
		
        ArrayList<Browser> browser_list = new ArrayList<Browser>();
        if (strExeNames == null)
            return browser_list;

        // No executable names tracked for this browser type...
        if (strExeNames.length < 1)
            return browser_list;

        // Only the first name is searched. The system Applications folder is checked before the
        // user's.
        String strExe = strExeNames[0];
        for (String strSearchPath : vars) 
        {
	        File browser_exe = new File(strSearchPath, strExe);
	        if (browser_exe.exists())
	        {
				try {
					// The version comes from the bundle's Info.plist. Any failure is logged and
					// that location is skipped.
					String version = RegexPlistParser.getVersion(browser_exe.getCanonicalPath() + "/Contents/Info.plist");
		            if (_debug_discovery)
		                Debug.log.out("Found Safari installation (" + version + ") at " + browser_exe.getAbsolutePath());
					browser_list.add(new Chrome(NAME, version, browser_exe));
				} catch (Exception e) {
					Debug.log.out("Chrome.findInstallations()", e);
				}
	        }	        
        }       
		
		return browser_list;
	}
	
	/**
	 * Find the instances of Chrome installed in the standard Windows locations. 
	 * 
	 * @return List of the Chrome installations found.
	 */
	public static ArrayList<Browser> findInstallationsWindows()
	{
		// path to user applications on Windows
		ArrayList<String> vars = new ArrayList<String>();
		// LOCALAPPDATA covers per-user installs. Unset variables are skipped.
		vars.add("LOCALAPPDATA");
		vars.add("PROGRAMFILES");
		vars.add("PROGRAMFILES(X86)");
		
		ArrayList<Browser> browser_list = new ArrayList<Browser>(); 
        for (String envVar : vars) {
            String path = System.getenv(envVar);
            if (path != null)
            {
                File google_chrome_exe = new File(path, "Google\\Chrome\\Application\\chrome.exe");
                if (google_chrome_exe.exists())
                {
                    if (_debug_discovery)
                    	Debug.log.out("Chrome.findInstallations() - chrome is in " + google_chrome_exe.getParentFile());
                    String version_str = determineVersion(google_chrome_exe);
                    if (version_str == null)
                        version_str = "unknown";
					browser_list.add(new Chrome(NAME, version_str, google_chrome_exe));
                }
            }
        }
		
		
		return browser_list;
	}


	/**
	 * Determine the version from the highest version-named directory beside the executable.
	 */
	private static String determineVersion(File google_chrome_exe)
	{
		File[] files = google_chrome_exe.getParentFile().listFiles();
		BrowserVersion highest_version = null;
		if ( files != null )
		{
			for ( File file: files )
			{
			    BrowserVersion this_version = BrowserVersion.parse(file.getName());
				// Plain files are ignored even when their names parse as versions.
				if ( file.isDirectory() && (this_version != null ) )
				{
					if ( highest_version == null )
						highest_version = this_version;
					else if ( this_version.atLeast( highest_version ) )
					{
						highest_version = this_version;
					}

				}
			}
		}
		if ( highest_version == null )
			return null;
		return highest_version.toString();
	}    

    /**
     * Inject the selected URL into the Chrome extension source.
     * 
     * @param filename
     * @param url
     * @throws IOException
     */
    public static void injectUrlIntoExtensionSource(String filename, String url) throws IOException
    {
        File file = new File(filename);
        String script = FileUtilities.loadTextFile(file);

        if (url == null)
        {
        	Debug.log.out("Chrome.injectUrlIntoExtensionSource() - Warning: recorder URL is null, using empty string");
            // String.replace below replaces every ##RecorderURL## occurrence, so a null URL leaves
            // an empty string in each place.
            url = "";
        }

        script = script.replace("##RecorderURL##", url);
        FileUtilities.saveTextFile(file, script);
    }


}
