package com.aldelix.browser;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A browser entry without a browser program: recording with whatever client the user starts
 * himself, either through the system-wide proxy settings or with no proxy configured at all.
 * Nothing is launched, and cache and cookies are left alone.
 */
public class NoBrowser extends Browser {
    public NoBrowser(String name) {
        super(name, "", (String) null);
        BrowserProxySettings settings = new BrowserProxySettings();
        settings.setName(name);
        setProxySettings(settings);
        setAutoDiscovered(true);
    }

    /**
     * Launches nothing; the user opens the URL in a client of his choice.
     *
     * @return null (no process)
     */
    @Override
    public Process displayURL(String url, BrowserLaunchContext blc) throws IOException {
        return null;
    }

    @Override
    protected Process launchNewBrowser(String url, BrowserLaunchContext blc) throws IOException {
        throw new IOException("No browser program to launch for " + getName());
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public Set<String> getProcessNames() {
        return new LinkedHashSet<String>(Collections.<String>emptySet());
    }

    @Override
    public void close(boolean graceful) {
        // nothing was launched
    }

    @Override
    public void clearCache() {
        // no browser to clear
    }

    @Override
    public void clearCookies() {
        // no browser to clear
    }

    private static final long serialVersionUID = 1L;
}
