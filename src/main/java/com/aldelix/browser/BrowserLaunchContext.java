package com.aldelix.browser;

/**
 * Where a browser is launched for: its own window that records through the proxy, or a browser
 * control embedded in the application.
 */
public enum BrowserLaunchContext {
    /** A separate browser window whose traffic is recorded. */
    EXTERNAL_RECORDING_WINDOW,
    /** A browser control embedded in the application window. */
    EMBEDDED_CONTROL
}
