package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.Serializable;

/**
 * Chooses the proxy through which a request goes.
 */
public interface iProxyAddressFactory extends Serializable
{
    /**
     * Returns the proxy ("host:port") for a request to the host and URL, or null to connect
     * directly.
     */
    String getProxyAddress(String host, String url);

    /**
     * Tests whether any request may go through a proxy.
     */
    boolean useProxy();

    /**
     * Returns the credentials for the proxy, or null.
     */
    FixedIdentity getProxyCredentials();
}
