package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Launches Internet Explorer and clears its cache. The launch support with Protected Mode
 * support ({@link IePmLaunchSupport}) is used when its native library loads.
 */
public class IeLaunchSupport {
    IeLaunchSupport(InternetExplorer ie) {
        _ie = ie;
    }

    /**
     * @return the best launch support available for the browser
     */
    public static IeLaunchSupport createLaunchSupport(InternetExplorer ie) {
        try {
            return new IePmLaunchSupport(ie);
        } catch (UnsatisfiedLinkError ule) {
            Debug.log.out("IeLaunchSupport - Protected Mode launch support not available: " + ule.getMessage());
            return new IeLaunchSupport(ie);
        }
    }

    /**
     * Starts a new browser process showing the URL.
     */
    public Process launch(String url, BrowserLaunchContext blc) throws IOException {
        return Browser.launchExternalProcess(_ie, url, blc);
    }

    /**
     * Clears the cache of temporary internet files.
     */
    public void clearCache() {
        wipeInetCache();
    }

    /**
     * Deletes the content of the cache folder of the browser.
     */
    protected void wipeInetCache() {
        String cache_dir = _ie.getCacheDirectoryName();
        if (cache_dir == null)
            return;
        try {
            File cache = new File(cache_dir);
            if (cache.isDirectory())
                FileUtilities.deleteDirectoryContents(cache);
        } catch (Exception e) {
            // some files are locked while the browser runs
            Debug.log.out("IeLaunchSupport.wipeInetCache() - unable to clear " + cache_dir, e);
        }
    }

    protected final InternetExplorer _ie;
}
