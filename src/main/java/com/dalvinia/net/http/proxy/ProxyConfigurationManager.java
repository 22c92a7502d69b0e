/*
 * Reads the proxy settings of the machine's network and keeps the latest reading. It calls the
 * registered listeners when a new reading's text form differs from the previous one.
 * readSystemSettings tries the Windows settings, then the macOS settings. Otherwise, or when
 * reading throws, it builds settings from the Java proxy system properties.
 * getNetworkProxySettings rereads on every call, while getDefaultProxyConfiguration returns the
 * cached reading and reads only when there is none yet.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.OSXProxySettings;
import com.aldelix.browser.WindowsProxySettings;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows the proxy configuration of the network this machine is on (the system-wide settings of
 * Windows or macOS, else the Java proxy system properties) and tells listeners when it changes.
 */
public final class ProxyConfigurationManager
{
    private ProxyConfigurationManager()
    {
    }

    /**
     * The instance is created on the first call; the class lock keeps concurrent first calls from
     * creating two.
     */
    public static synchronized ProxyConfigurationManager getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new ProxyConfigurationManager();
        return INSTANCE;
    }

    /**
     * Reads the current proxy settings of the network. Listeners are told if they differ from the
     * settings read before.
     */
    public BrowserProxySettings getNetworkProxySettings()
    {
        // The system is read outside the lock, and only the comparison and the update of the
        // cached fields are locked.
        BrowserProxySettings settings = readSystemSettings();
        boolean changed;
        synchronized (this)
        {
            String description = String.valueOf(settings);
            // The very first reading never counts as a change, because there is nothing to compare
            // it with yet.
            changed = _last_description != null && !_last_description.equals(description);
            _last_description = description;
            _current = settings;
        }
        // Listeners are called after the lock is released, so they may call back into this
        // manager.
        if (changed)
            fireChanged(settings);
        return settings;
    }

    /**
     * Returns the proxy settings used by default for connections of the program.
     */
    public BrowserProxySettings getDefaultProxyConfiguration()
    {
        BrowserProxySettings settings;
        synchronized (this)
        {
            settings = _current;
        }
        // Before any reading exists this reads the network settings, which also fills the cache
        // for later calls.
        if (settings == null)
            settings = getNetworkProxySettings();
        return settings;
    }

    public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
    {
        if (listener != null && !_listeners.contains(listener))
            _listeners.add(listener);
    }

    private void fireChanged(BrowserProxySettings settings)
    {
        for (ProxyConfigurationChangeListener listener : _listeners)
        {
            // Each listener's failure is logged and the loop goes on, so one listener that throws
            // does not keep the others from hearing of the change.
            try
            {
                listener.proxyConfigurationChanged(settings);
            }
            catch (InvalidProxyConfigurationException ipce)
            {
                Debug.log.out("ProxyConfigurationManager - " + listener + " cannot use the new proxy settings " + settings, ipce);
            }
            catch (RuntimeException re)
            {
                Debug.log.out("ProxyConfigurationManager - listener failed", re);
            }
        }
    }

    private static BrowserProxySettings readSystemSettings()
    {
        try
        {
            iSystem system = SystemFactory.getInstance().getSystem();
            if (system.isWindows())
                return WindowsProxySettings.readOriginalWindowsSystemwideProxySettings();
            if (system.isOSX())
                return OSXProxySettings.getOSXSystemProxySettings();
        }
        catch (Exception e)
        {
            Debug.log.out("ProxyConfigurationManager - unable to read the system proxy settings", e);
        }
        return readJavaProxyProperties();
    }

    /**
     * Builds settings from the Java proxy properties (http.proxyHost, http.proxyPort,
     * https.proxyHost, https.proxyPort, http.nonProxyHosts).
     */
    static BrowserProxySettings readJavaProxyProperties()
    {
        ArrayList<String> protocols = new ArrayList<String>(2);
        for (String protocol : new String[] { "http", "https" })
        {
            String host = System.getProperty(protocol + ".proxyHost");
            if (host == null || host.trim().length() == 0)
                continue;
            // A missing port defaults to 80 for http and 443 for https. With http.proxyHost "
            // proxy " and no port, the entry is "http=proxy:80".
            String port = System.getProperty(protocol + ".proxyPort", protocol.equals("https") ? "443" : "80");
            protocols.add(protocol + '=' + host.trim() + ':' + port.trim());
        }
        List<String> exceptions = new ArrayList<String>();
        String non_proxy = System.getProperty("http.nonProxyHosts");
        if (non_proxy != null)
        {
            // Only http.nonProxyHosts is read; its entries are separated by "|".
            // "localhost|*.local" gives two exceptions, and blank entries are dropped.
            for (String entry : non_proxy.split("\\|"))
            {
                if (entry.trim().length() > 0)
                    exceptions.add(entry.trim());
            }
        }
        // The first argument is true only when at least one protocol has a proxy host.
        return new BrowserProxySettings(!protocols.isEmpty(), protocols, exceptions, false, true, "System");
    }

    private static ProxyConfigurationManager INSTANCE;

    private final List<ProxyConfigurationChangeListener> _listeners =
        new CopyOnWriteArrayList<ProxyConfigurationChangeListener>();
    private String _last_description;
    private BrowserProxySettings _current;
}
