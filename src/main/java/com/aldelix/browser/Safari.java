/*
 * Represents a Safari installation on macOS. The constructor makes it follow the system proxy
 * settings. findInstallations looks for the app bundle in the system and user Applications folders
 * and reads each version from its Info.plist. Launching builds an "open" command line around the
 * bundle path. Clearing the cache and cookies works on files under the user's home folder, and
 * both do nothing when HOME is unset.
 */
package com.aldelix.browser;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.RegexPlistParser;
import com.aldelix.util.iSystem;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Safari on macOS. It follows the system proxy settings; it is launched through "open -a".
 */
public class Safari extends Browser {
    public Safari(String name, String version, File path) {
        super(name, version, path);
        setProxySettings(BrowserProxySettings.newUsingSystemSettings(name));
        setUseSystemSettings(true);
    }

    /**
     * Looks for Safari in the Applications folders of the system and of the user (macOS only).
     *
     * @return the installations found (empty on other systems)
     */
    public static ArrayList<Browser> findInstallations() {
        ArrayList<Browser> list = new ArrayList<Browser>();
        iSystem system = SystemFactory.getInstance().getSystem();
        // On any other system the result is an empty list, not null, so callers can merge it with
        // other browsers' results.
        if (!system.isOSX())
            return list;
        List<String> folders = new ArrayList<String>();
        folders.add("/Applications/");
        String home = System.getenv("HOME");
        // With HOME unset, only the system-wide /Applications folder is searched.
        if (home != null)
            folders.add(home + "/Applications/");
        for (String folder : folders) {
            File app = new File(folder, APPLICATION);
            if (!app.exists())
                continue;
            try {
                String version = RegexPlistParser.getVersion(app.getCanonicalPath() + "/Contents/Info.plist");
                if (_debug_discovery)
                    Debug.log.out("Found Safari installation (" + version + ") at " + app.getAbsolutePath());
                list.add(new Safari(NAME, version, app));
            } catch (Exception e) {
                Debug.log.out("Safari.findInstallations()", e);
            }
        }
        return list;
    }

    @Override
    protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc) {
        // The arguments start with "open -a <bundle path>", so the path cannot be left out; asking
        // for it to be left out throws.
        if (!include_executable)
            throw new IllegalArgumentException("path required on Mac");
        List<String> args = new ArrayList<String>();
        args.add("open");
        // -W makes open wait until Safari quits, so the launched process lasts as long as the
        // browser.
        args.add("-W");
        args.add("-a");
        args.add(getPath());
        // With no URL, Safari starts without opening a page.
        if (url != null)
            args.add(url);
        return args;
    }

    @Override
    public void clearCache() {
        String home = System.getenv("HOME");
        if (home == null)
            return;
        File cache = new File(home, "Library/Caches/com.apple.Safari");
        try {
            // Only the folder's contents are deleted; the folder stays. Errors are logged, not
            // thrown.
            if (cache.isDirectory())
                FileUtilities.deleteDirectoryContents(cache);
        } catch (Exception e) {
            Debug.log.out("Safari.clearCache()", e);
        }
    }

    @Override
    public void clearCookies() {
        String home = System.getenv("HOME");
        if (home == null)
            return;
        File cookies = new File(home, "Library/Cookies/Cookies.binarycookies");
        // A missing cookie file is not an error; a failed delete is only logged.
        if (cookies.exists() && !cookies.delete())
            Debug.log.out("Safari.clearCookies() - unable to delete " + cookies);
    }

    public static final String NAME = "Safari";
    private static final String APPLICATION = "Safari.app";

    private static final long serialVersionUID = 1L;
}
