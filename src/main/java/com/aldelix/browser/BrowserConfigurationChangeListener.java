package com.aldelix.browser;

/**
 * Told when the configured set of browsers, or the default browser, has changed.
 *
 * @see BrowserConfigurationManager#addBrowserConfigurationChangeListener(BrowserConfigurationChangeListener)
 */
public interface BrowserConfigurationChangeListener {
    void browserConfigurationChanged();
}
