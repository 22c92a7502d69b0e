package com.aldelix.browser;

/**
 * A browser program the application knows nothing particular about: it is launched with the URL
 * as its last argument and is expected to follow the system-wide proxy settings. Its cache and
 * cookies cannot be cleared.
 */
public class CustomBrowser extends Browser {
    public CustomBrowser(String name, String version, String path) {
        super(name, version, path);
        BrowserProxySettings settings = BrowserProxySettings.newUsingSystemSettings(name);
        setProxySettings(settings);
        setUseSystemSettings(true);
        setAutoDiscovered(false);
    }

    /**
     * Creates an entry for a browser found on this machine.
     *
     * @param name name shown to the user
     * @param path path of the browser program
     */
    public static CustomBrowser newAutodiscoveredBrowser(String name, String path) {
        CustomBrowser browser = new CustomBrowser(name, "", path);
        browser.setAutoDiscovered(true);
        return browser;
    }

    @Override
    public void clearCache() {
        // unknown browser: nothing to clear
    }

    @Override
    public void clearCookies() {
        // unknown browser: nothing to clear
    }

    private static final long serialVersionUID = 1L;
}
