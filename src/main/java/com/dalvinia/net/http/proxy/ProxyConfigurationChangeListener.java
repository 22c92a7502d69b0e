package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Told when the proxy configuration of the network changes.
 */
public interface ProxyConfigurationChangeListener
{
    /**
     * @throws InvalidProxyConfigurationException if the listener cannot work with the settings
     */
    void proxyConfigurationChanged(BrowserProxySettings settings) throws InvalidProxyConfigurationException;
}
