package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * Decides which hosts are reached directly rather than through the proxy.
 */
public interface iProxyIgnoreCalculator extends Serializable
{
    /**
     * Returns true if requests to the host bypass the proxy.
     */
    boolean isIgnored(String host);
}
