package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * abstract Browser
 * 
 */
public abstract class Browser implements Serializable {
    /**
     * Keep this fixed while the serialized fields stay compatible; changing it makes previously
     * stored Browser objects fail to deserialize.
     */
    private static final long serialVersionUID = 2492164892073648608L;

    /**
     * derivatives must set this.
     * 
     */
    protected BrowserProxySettings _settings;

    /**
     * original proxy settings (before user made any changes); may be null.
     */
    protected BrowserProxySettings _settingsOriginal;

    protected Browser(String name, String version, String path) {
        _name = name;
        _version = version;
        _path = path;
        initializeTransientFields();
    }

    protected Browser(String name, String version, File path) {
        _name = name;
        _version = version;
        try {
            // The canonical path resolves links and relative parts; if that fails with an
            // IOException the absolute path is used instead.
            _path = path.getCanonicalPath();
        } catch (IOException ex) {
            // fall back to the absolute path
            Debug.log.out("Browser<init> - unable to resolve canonical file path:", ex);
            _path = path.getAbsolutePath();
        }
        initializeTransientFields();
    }

    public void reinitializeOriginalProxySettings() throws Exception {
        if (getUseSystemSettings()) {
            iSystem system = SystemFactory.getInstance().getSystem();
            if (system.isWindows()) {
                // Only on Windows with system settings in use; otherwise the original settings
                // stay as they were.
                BrowserProxySettings settings = WindowsProxySettings.readOriginalWindowsSystemwideProxySettings();
                setOriginalProxySettings(settings);
                // The preferences are attached after the settings object is stored, so they end up
                // on the stored original settings.
                settings.setBrowserUserPreferences(loadOverwritableUserPreferences());
            }
        }
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    /**
     * Indicates whether this browser supports recording web traffic flows. Default: true (override if needed.)
     */
    public boolean isRecordingSupported() {
        return true;
    }

    /**
     * Indicates whether this browser supports real browser capture (render) mode. Default: false (override as needed.)
     * 
     * @return whether this browser can do real browser captures
     */
    public boolean isRealBrowsersSupported() {
        return false;
    }

    public final static class ExtractedVersion {
        public final long _major;
        public final long _minor;
        public final long _patch;

        public ExtractedVersion(long maj, long min, long pat) {
            _major = maj;
            _minor = min;
            _patch = pat;
        }

        /**
         * Compares major, then minor, then patch; e.g. 96.0.4664 is at least 96.0.0, while 95.9.9
         * is not at least 96.0.0. Equal versions count as at least.
         */
        public boolean atLeast(long maj, long min, long pat) {
            if (_major > maj) {
                return true;
            } else if (_major < maj) {
                return false;
            } else if (_minor > min) {
                return true;
            } else if (_minor < min) {
                return false;
            } else {
                if (_patch >= pat) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Extract a semantic version number from a version string, if possible. This is best-effort and will return null if
     * it cannot figure out the version number. This works for both partial and full version strings.
     * 
     * @param version_string input string
     * @return extracted version number components if available
     */
    public static ExtractedVersion extractVersion(String version_string) {
        // The three-part pattern is tried first, so "96.0.4664.45" yields 96, 0, 4664 and "95.0"
        // falls through to the two-part pattern as 95, 0, 0. find() takes the first match anywhere
        // in the string.
        Pattern three_part_pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        Pattern two_part_pattern = Pattern.compile("(\\d+)\\.(\\d+)");
        Matcher threePart = three_part_pattern.matcher(version_string);
        Matcher twoPart = two_part_pattern.matcher(version_string);
        // A group too large for a long, such as twenty digits, throws NumberFormatException and
        // yields null. A null version_string is not handled here; Pattern.matcher() throws
        // NullPointerException on it.
        try {
            if (threePart.find()) {
                return new ExtractedVersion(Long.parseLong(threePart.group(1)), Long.parseLong(threePart.group(2)),
                        Long.parseLong(threePart.group(3)));
            } else if (twoPart.find()) {
                return new ExtractedVersion(Long.parseLong(twoPart.group(1)), Long.parseLong(twoPart.group(2)), 0L);
            } else {
                return null;
            }
        } catch (IllegalStateException ise) {
            return null;
        } catch (IndexOutOfBoundsException ioobe) {
            return null;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * @return friendly name and version
     */
    public String getDescription() {
        return _name + " (" + _version + ")";
    }

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }

    /**
     * Set arguments to browser process.
     * 
     * @param args args
     */
    public void setArgs(ArrayList<String> args) {
        _args = args;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * Indicates whether this instance represents the smart proxy running as the default OS browser.
     * 
     * @return whether this instance represents the app running as the default OS browser
     */
    public boolean isSystemDefault() {
        return _is_system_default;
    }

    /**
     * Set whether this instance represents the smart proxy running as the default OS browser.
     * 
     * @param is_system_default whether this instance represents the app running as the default OS browser
     */
    public void setSystemDefault(boolean is_system_default) {
        _is_system_default = is_system_default;
    }

    /**
     * Indicates whether this instance will use OS systemwide proxy settings to capture flows.
     * 
     * @return whether this instance will use OS systemwide proxy settings
     */
    public boolean getUseSystemSettings() {
        return _use_system_settings;
    }

    /**
     * Set whether this instance should use OS systemwide proxy settings to capture flows.
     * 
     * @param b whether this instance should use OS systemwide proxy settings
     */
    public void setUseSystemSettings(boolean b) {
        _use_system_settings = b;
    }

    /**
     * Gets setting for whether or not to continue capturing after detected browser process exit.
     * 
     * @return setting for whether or not to continue capturing after detected browser process exit
     */
    public boolean getContinueRecordingAfterProcessExit() {
        return _continue_recording_after_process_exit;
    }

    /**
     * Sets setting for whether or not to continue capturing after detected browser process exit.
     * 
     * @param b setting for whether or not to continue capturing after detected browser process exit
     */
    public void setContinueRecordingAfterProcessExit(boolean b) {
        _continue_recording_after_process_exit = b;
    }

    public boolean isAutoDiscovered() {
        return _auto_discovered;
    }

    public void setAutoDiscovered(boolean auto_discovered) {
        _auto_discovered = auto_discovered;
    }

    /**
     * Sets version. WARNING: Intended for use by deserializer only.
     * 
     * @param version version
     */
    public void setVersion(String version) {
        _version = version;
    }

    /**
     * Indicates whether cache will be cleared prior to record sessions that use this browser.
     * 
     * @return whether cache will be cleared prior to record sessions that use this browser
     */
    public boolean getClearCache() {
        return _clearCache;
    }

    /**
     * Sets setting indicating whether cache will be cleared prior to recording session that uses this browser.
     * 
     * @param b setting indicating whether cache will be cleared prior to recording session that uses this browser
     */
    public void setClearCache(boolean b) {
        _clearCache = b;
    }

    /**
     * Indicates whether cookies will be cleared prior to record sessions that use this browser.
     * 
     * @return whether cookies will be cleared prior to record sessions that use this browser
     */
    public boolean getClearCookies() {
        return _clearCookies;
    }

    /**
     * Sets setting indicating whether cookies will be cleared prior to recording session that uses this browser.
     * 
     * @param b setting indicating whether cookies will be cleared prior to recording session that uses this browser
     */
    public void setClearCookies(boolean b) {
        _clearCookies = b;
    }

    /**
     * Sets whether this is default browser (at least for recording purposes).
     * 
     * @param b whether this is default browser
     */
    public void setIsDefault(boolean b) {
        _isDefault = b;
    }

    /**
     * Indicates whether this is default browser.
     * 
     * @return whether this is default browser
     */
    public boolean getIsDefault() {
        return _isDefault;
    }

    public void setIsWebDriverDefault(boolean b) {
        _isWebDriverDefault = b;
    }

    public boolean getIsWebDriverDefault() {
        return _isWebDriverDefault;
    }

    /**
     * Gets instance containing existing proxy settings for browser. This may be used by GUI layers to determine whether
     * or not a browser needs to be configured and prior to when/if configuration and set up (of smart proxy as browser
     * proxy server) will occur.
     * 
     * @return existing proxy settings for browser
     */
    public BrowserProxySettings getProxySettings() {
        return _settings;
    }

    /**
     * Set proxy settings. Derivatives should call this once initial properties are set.
     * 
     * @param settings settings
     */
    public void setProxySettings(BrowserProxySettings settings) {
        _settings = settings;
    }

    /**
     * Gets instance containing original proxy settings for browser. This should be set right before when/if
     * configuration and set up (of smart proxy as browser proxy server) occurs (and may be null.)
     * 
     * @return original proxy settings for browser
     */
    public BrowserProxySettings getOriginalProxySettings() {
        return _settingsOriginal;
    }

    /**
     * Set original proxy settings. This should be set right before when/if configuration and set up (of smart proxy as
     * browser proxy server) occurs.
     * 
     * @param settings settings
     */
    public void setOriginalProxySettings(BrowserProxySettings settings) {
        _settingsOriginal = settings;
    }

    public String toString() {
        String s = _name + " " + _version + "  (" + _path + ")";
        if (_settings == null)
            return s;
        // The settings text is appended directly after the closing parenthesis, with no separator.
        s += _settings.toString();
        return s;
    }

    /**
     * Get certificate store containing local CA root.
     * 
     * @return system certificate store if system settings are used, otherwise null
     * @throws IOException
     */
    public SystemCertificateStore getRootCertificateStore() throws IOException {
        // Returns null unless this browser uses the systemwide settings.
        if (!getUseSystemSettings())
            return null;
        return SystemFactory.getInstance().getSystem().getRootCertificateStore(true);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by name alone, so two browsers of different classes with the same name
        // compare equal.
        if (!(o instanceof Browser))
            return false;
        return getName().equals(((Browser) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * Launch browser to show a URL.
     * 
     * @param url url
     * @param blc context
     * @return process
     * @throws IOException
     */
    public Process displayURL(String url, BrowserLaunchContext blc) throws IOException {
        Process instance = launchNewBrowser(url, blc);

        StreamUtils.asyncTransfer(instance.getInputStream(), System.out, 128, false);

        OutputStream error_target = System.err;
        boolean debug_launch = _debug_browser_launch;
        if (debug_launch) {
            // With launch debugging on, stderr is collected in memory and logged instead of going
            // to the console.
            error_target = new ByteArrayOutputStream(512);
        }
        StreamUtils.asyncTransfer(instance.getErrorStream(), error_target, 128, false);
        if (debug_launch) {
            Debug.log.out("Browser Launch Output: " + error_target.toString());
        }

        // register the launched browser so close() can terminate it
        _launched_browsers.offer(instance);

        return instance;
    }

    /**
     * Launch a new browser and go to a URL (default launches an external process.)
     * 
     * @param url url
     * @param blc context
     * @return process
     * @throws IOException
     */
    protected Process launchNewBrowser(String url, BrowserLaunchContext blc) throws IOException {
        return launchExternalProcess(this, url, blc);
    }

    /**
     * Given a Browser, launch an external process to display a URL in a browser.
     * 
     * @param browser browser
     * @param url url
     * @param blc context
     * @return instance of browser (process)
     * @throws IOException
     */
    static Process launchExternalProcess(Browser browser, String url, BrowserLaunchContext blc) throws IOException {
        iSystem system = SystemFactory.getInstance().getSystem();
        if (system instanceof WindowsSystem) {
            // windows uses the CreateProcess API
            List<String> arguments = browser.getExecutionArguments(false, url, blc);
            // On Windows the executable is passed separately to createProcess(), so it is left out
            // of the argument list (include_executable false).
            File exe = new File(browser.getPath());
            System.out.println("DEBUG Browser.launchExternalProcess: Launching browser \"" + exe + "\" with arguments:"
                    + arguments);
            if (_debug_browser_launch) {
                Debug.log.out("Launching browser \"" + exe + "\" with arguments:" + arguments);
            }
            return ((WindowsSystem) system).createProcess(exe, arguments, false, 0, null, null, null);
        } else {
            // assume Unix-like
            List<String> arguments = browser.getExecutionArguments(true, url, blc);
            if (_debug_browser_launch) {
                Debug.log.out("Browser Launch Command: " + arguments);
            }
            ProcessBuilder builder = new ProcessBuilder(arguments);
            return builder.start();
        }
    }

    /**
     * Gets execution arguments (these are passed to ProcessBuilder.) If include_executable is set, the first element is
     * the path to the browser executable.
     * 
     * @param include_executable whether to include executable path itself
     * @param url optional URL to go to on launch
     * @param blc launcher appropriate for this browser
     * @return list of arguments
     */
    protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc) {
        List<String> args = new ArrayList<String>();
        // Order is executable, then the configured args, then the URL last.
        if (include_executable)
            args.add(getPath());
        // setArgs() may have stored null, so a null list simply adds no arguments.
        if (_args != null) {
            args.addAll(_args);
        }
        if (url != null) {
            args.add(url);
        }
        return args;
    }

    /**
     * Gets browser instance, a Selenium-style instance of a "real browser" capable of capturing render (layout)
     * artifacts. This is unsupported by default and throws IllegalArgumentException. It is recommended to check
     * isRealBrowsersSupported() first to avoid exceptions.
     * 
     * @param context context
     * @return browser instance
     */
    public BrowserInstance getBrowserInstance(BrowserContext context) {
        // Always throws here; derivatives that return true from isRealBrowsersSupported() are
        // expected to override this.
        throw new IllegalArgumentException(
                "Cannot get real browser instance for browser class: " + getClass().getSimpleName());
    }

    /**
     * Gets type of browser (in order to bind to an instance.) Not used for recording, but used for playback.
     * 
     * @return type of browser
     */
    public BrowserType getType() {
        return null;
    }

    /**
     * Close browser (all instances.) This is intended to be used to shut down extra browsers launched for testing
     * purposes, not as a cleanup procedure.
     */
    public void close(boolean graceful) {
        iSystem system = SystemFactory.getInstance().getSystem();

        if (!system.isOSX()) {
            // kluge so that we can simply destroy open browser instances as opposed to doing the more appropriate
            // thing of closing all windows
            ProcessKiller killer = system.getProcessKiller();
            Process launched;
            // poll() removes each process as it is handled, so the queue ends up empty and a
            // second close() does nothing until new browsers are launched.
            while ((launched = _launched_browsers.poll()) != null) {
                try {
                    // exitValue() throws IllegalThreadStateException while the process is still
                    // running, so only live processes reach the termination code below; already
                    // exited ones are just dropped.
                    launched.exitValue();
                } catch (Exception ex) {
                    // The gentler kill is tried only when graceful is requested, a killer exists
                    // and the process exposes a Windows process id; every other case, and any
                    // failure of the kill, falls back to Process.destroy().
                    if (graceful && killer != null && launched instanceof WindowsProcess) {
                        try {
                            WindowsProcess proc = (WindowsProcess) launched;
                            killer.kill(new ProcessKillerTarget(proc.getProcessId(), false));
                        } catch (Exception killfail) {
                            Debug.log.out("Browser.close - graceful browser termination failed: ", killfail);
                            launched.destroy();
                        }
                    } else {
                        launched.destroy();
                    }
                }
            }
        } else {
            // use the quitbrowser helper to quit the browser
            try {
                List<String> args = new ArrayList<String>();
                // The helper name is appended directly, so the application directory string has to
                // end with a path separator.
                String strExe = SystemProperties.getApplicationDirectory() + "quitbrowser";
                args.add(strExe);
                // The helper is told which browser to quit by this browser's name, not by any
                // process launched from this instance.
                args.add(getName());
                ProcessBuilder builder = new ProcessBuilder(args);
                Process p = builder.start();
                StreamUtils.asyncTransfer(p.getInputStream(), System.out, 128, false);

                OutputStream error_target = new ByteArrayOutputStream(512);
                Thread error_copy = StreamUtils.asyncTransfer(p.getErrorStream(), error_target, 128, false);
                // Blocks until the helper exits; failures are logged and not rethrown, so close()
                // never throws from this branch.
                p.waitFor(); // wait for the helper to exit
                error_copy.join(1000); // let the copy drain the helper's error output
                Debug.log.out("Browser Close Output: " + error_target.toString());
            } catch (Exception e) {
                Debug.log.out("Encountered something unexpected while trying to get browser to quit.", e);
            }
        }
    }

    /**
     * Sets proxy ignore calculator. This controls the logic that determines for what hosts if any the proxy should be
     * ignored (i.e., whether calls are immediately passed through.)
     * 
     * @param calc bypass calculator
     */
    void setProxyIgnoreCalculator(iProxyIgnoreCalculator calc) {
        _proxyIgnoreCalculator = calc;
    }

    /**
     * This should be used with caution; it will mutate settings in the local browser (by saving original proxy settings
     * and setting new ones, e.g., from record..)
     * 
     * @throws Exception if saving original proxy settings fails
     */
    public void setCurrentProxySettings(BrowserLaunchContext context) throws Exception {
        if (getUseSystemSettings()) {
            iSystem system = SystemFactory.getInstance().getSystem();
            if (system.isWindows()) {
                // The systemwide Windows settings are saved before the user preferences are
                // written below.
                WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, context);
            }
        }
        // _settings must already be set, as the class requires of derivatives; a null value makes
        // this throw.
        saveOverwritableUserPreferences(getProxySettings().getBrowserUserPreferences());
    }

    /**
     * Clears browser cache for all instances.
     */
    public abstract void clearCache();

    /**
     * Clears browser cookies for all instances.
     */
    public abstract void clearCookies();

    /**
     * Merges two collections of browsers.
     * 
     * @param existing existing browsers
     * @param add added browsers
     * @param replace_existing whether to replace any existing browsers
     * @return true if result changed as a result
     */
    public static boolean mergeBrowsers(Collection<Browser> existing, Collection<Browser> add,
            boolean replace_existing) {
        boolean changed = false;
        for (Browser adding : add) {
            // A null path passes this check, so browsers without an executable are still merged;
            // only a path that no longer exists on disk is skipped.
            if (adding.getPath() != null && !new File(adding.getPath()).exists()) {
                // no longer exists -- ignore
                Debug.log.out("Refusing to auto-detect Browser with non-existant path: " + adding.getPath());
                continue;
            }
            Iterator<Browser> existing_browsers = existing.iterator();
            boolean keep_existing = false;
            while (existing_browsers.hasNext()) {
                Browser b = existing_browsers.next();
                // Matching is by name only, the same key equals() uses; path and version play no
                // part.
                if (b.getName().equals(adding.getName())) {
                    // With replace_existing, every existing browser of the same name is removed
                    // and the new one inherits its default, clear-cache and clear-cookies flags;
                    // if several match, the last one's flags win.
                    if (replace_existing && b != adding) {
                        existing_browsers.remove();
                        adding.setIsDefault(b.getIsDefault());
                        adding.setClearCache(b.getClearCache());
                        adding.setClearCookies(b.getClearCookies());
                    } else {
                        // The same instance already present, or any name match when not replacing,
                        // keeps the existing entry and drops the new one; the remaining existing
                        // entries are not scanned.
                        keep_existing = true;
                        break;
                    }
                }
            }
            // add unless an existing browser of the same name was kept
            if (!keep_existing) {
                // changed follows Collection.add(), so adding to a Set that already holds an equal
                // browser does not count as a change.
                changed |= existing.add(adding);
            }
        }
        return changed;
    }

    /**
     * Autodetect installed Browsers.
     * 
     * @return list of installed Browser instances
     */
    public static List<Browser> findInstalledBrowsers() {
        List<Browser> browsers = new ArrayList<Browser>();

        try {
            // Detectors run in a fixed order and merge with replace_existing false, so when two
            // report the same name the earlier detector's browser is kept.
            ArrayList<Browser> safari_browsers = Safari.findInstallations();
            if ((safari_browsers != null) && (safari_browsers.size() > 0)) {
                mergeBrowsers(browsers, safari_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Safari browser)", e);
        }
        try {
            ArrayList<Browser> mozilla_browsers = Mozilla.findInstallations();
            if ((mozilla_browsers != null) && (mozilla_browsers.size() > 0)) {
                mergeBrowsers(browsers, mozilla_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Mozilla-like browsers)", e);
        }
        try {
            ArrayList<Browser> chrome_browsers = Chrome.findInstallations();
            if ((chrome_browsers != null) && (chrome_browsers.size() > 0)) {
                mergeBrowsers(browsers, chrome_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Chrome)", e);
        }
        try {
            ArrayList<Browser> phantomjs_browsers = new ArrayList<Browser>(PhantomJS.findInstallations());
            if ((phantomjs_browsers != null) && (phantomjs_browsers.size() > 0)) {
                mergeBrowsers(browsers, phantomjs_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for PhantomJS)", e);
        }
        try {
            // Each detector is guarded separately so one failing search does not stop the others.
            ArrayList<Browser> other_browsers = Browser.findOtherBrowserInstallations();
            if (other_browsers != null) {
                mergeBrowsers(browsers, other_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for browsers in the \"other\" category)", e);
        }

        if (_debug_discovery) {
            StringBuilder builder = new StringBuilder(1024);
            builder.append("--[Detected Browser Configuration Summary]--").append(Utils.EOL);
            Iterator<Browser> i = browsers.iterator();
            while (i.hasNext()) {
                builder.append(i.next()).append(Utils.EOL);
            }
            builder.append("--[End Browser Configuration Summary]--");
            Debug.log.out(builder.toString());
        }

        return browsers;
    }

    // assume this will not apply on UNIX systems
    public static ArrayList<Browser> findOtherBrowserInstallations() {
        ArrayList<Browser> result = new ArrayList<Browser>();

        String programfiles = System.getenv("PROGRAMFILES");
        String programfilesx86 = System.getenv("PROGRAMFILES(X86)");

        try {
            // handle Safari browser here for now
            if (programfiles != null) {
                File safari_exe = new File(programfiles, "Safari/Safari.exe");
                if (safari_exe.exists()) {
                    try {
                        Browser safari = CustomBrowser.newAutodiscoveredBrowser("Safari", safari_exe.getCanonicalPath());
                        result.add(safari);
                    } catch (Exception e) {
                        Debug.log.out(e.toString());
                    }
                }
            }
            // Checked only when the two variables differ, so the same Safari installation is not
            // listed twice under both names.
            if (programfilesx86 != null && !programfilesx86.equals(programfiles)) {
                File safari_exe = new File(programfilesx86, "Safari/Safari.exe");
                if (safari_exe.exists()) {
                    try {
                        Browser safari = CustomBrowser.newAutodiscoveredBrowser("Safari (x86)",
                                safari_exe.getCanonicalPath());
                        result.add(safari);
                    } catch (Exception e) {
                        Debug.log.out(e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Apple/Safari browsers)");
        }

        // These two entries are always added, on every platform, so this list is never empty.
        NoBrowser systemwide = new NoBrowser(TextFactory.getText("NoBrowser.systemwide_proxy"));
        systemwide.setUseSystemSettings(true);
        NoBrowser direct_requests_only = new NoBrowser(TextFactory.getText("NoBrowser.no_proxy"));
        direct_requests_only.setUseSystemSettings(false);

        result.add(systemwide);
        result.add(direct_requests_only);

        return result;
    }

    /**
     * Read existing browser settings from browser. This is used when preparing for a recording session (and since it
     * may not be available for some browsers, since it is derivative-specific.)
     * 
     * @return settings, or null if not available
     */
    public BrowserProxySettings loadSettingsForRecorder() {
        if (getUseSystemSettings() && SystemFactory.getInstance().getSystem().isWindows()) {
            // Other cases return a clone, so callers can change the result without touching the
            // stored original settings; null when no original settings were recorded.
            return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
        } else {
            BrowserProxySettings proxy = getOriginalProxySettings();
            if (proxy != null)
                return proxy.getClone();
            return null;
        }
    }

    /**
     * Loads overwritable user preferences for the browser. This is invoked by reinitializeOriginalProxySettings().
     * Default implementation returns the empty map.
     * 
     * @return preferences map
     * @throws IOException if browser preference load fails
     */
    protected Map<String, Serializable> loadOverwritableUserPreferences() throws IOException {
        return Collections.emptyMap();
    }

    /**
     * Only applicable for certain browsers. Default implementation returns the empty map.
     * 
     * @return preferences map, loaded from browser if applicable
     */
    public Map<String, Serializable> getUserPreferencesForRecording() {
        return Collections.emptyMap();
    }

    /**
     * Save an overwritable subset of user preferences to the browser. This is invoked by setCurrentProxySettings().
     * Default implementation does nothing.
     * 
     * @param prefs prefs
     * @throws IOException if save to browser fails
     */
    protected void saveOverwritableUserPreferences(Map<String, Serializable> prefs) throws IOException {
    }

    /**
     * Custom deserializer init hook.
     * 
     * @param in object input stream
     * @throws IOException if I/O prevents object reconstitution
     * @throws ClassNotFoundException if a serialized class cannot be found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // _launched_browsers is transient, so deserialization leaves it null; recreating it here
        // keeps displayURL() and close() from failing on a browser loaded from a stream.
        initializeTransientFields();
    }

    /**
     * Initializes transient fields.
     */
    private void initializeTransientFields() {
        // Called from both constructors and from readObject(), so every instance, built or
        // deserialized, starts with an empty, thread-safe queue of launched processes.
        _launched_browsers = new ConcurrentLinkedQueue<Process>();
    }

    private String _name;
    private String _version;
    private String _path;
    private ArrayList<String> _args = new ArrayList<String>();
    private boolean _isDefault;
    private boolean _isWebDriverDefault;
    private boolean _clearCache;
    private boolean _clearCookies;
    /**
     * Instances count as auto-discovered unless a caller clears this flag.
     */
    private boolean _auto_discovered = true;
    private boolean _is_system_default = false;
    private boolean _use_system_settings = false;
    private boolean _continue_recording_after_process_exit = false;
    /**
     * Holds only processes started by displayURL() on this instance; it is not serialized and
     * close() drains it.
     */
    private transient Queue<Process> _launched_browsers;

    public static boolean _debug_browser_launch = DebugProperties.getDebugState("Browser.launch");

    public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");

    /**
     * calculator object; initially null to use default implementation.
     */
    protected iProxyIgnoreCalculator _proxyIgnoreCalculator = null;

    /**
     * Gets names of process(es) running this browser. By default this is the file name of the browser path.
     * 
     * @return names of processes running this process (can be more than one on some platforms/installations)
     */
    public Set<String> getProcessNames() {
        Set<String> result = new LinkedHashSet<String>();
        // The path must be non-null here; the LinkedHashSet keeps insertion order and drops
        // duplicates that overriding code may add.
        result.add(new File(getPath()).getName());
        return result;
    }

    /**
     * Scans for a possible upgrade to this software. By default, this is a no-op.
     * 
     * @throws IOException if any error is encountered (this is usually not fatal)
     */
    public void scanForUpgrade() throws IOException {
        // no-op
    }

    /**
     * Determine whether or not configuration of this browser type is supported while that browser's responsible
     * process is running. Default: true (override as needed.)
     * 
     * @param real_browser_recording not used
     * @return whether or not attaching to this browser's process while it is running is permitted in by the app in
     *         order to configure/update/load its settings.
     */
    public boolean allowConfigureWhileRunning(boolean real_browser_recording) {
        return true;
    }

    /**
     * Indicates whether or not to perform an upgrade of the Browser again. Returns false by default.
     * 
     * @return true to check updates again
     */
    public boolean needsSoftwareUpdate() {
        return false;
    }
}
