/*
 * Routes every request directly: no address, no proxy use and no credentials. Every instance
 * equals every other instance.
 */
package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * Connects every request directly.
 */
public final class NoProxyCalculator implements iProxyAddressFactory
{
    public NoProxyCalculator()
    {
    }

    @Override
    public String getProxyAddress(String host, String url)
    {
        return null;
    }

    @Override
    public boolean useProxy()
    {
        return false;
    }

    @Override
    public FixedIdentity getProxyCredentials()
    {
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NoProxyCalculator;
    }

    @Override
    public int hashCode()
    {
        // A constant hash keeps hashCode consistent with equals, since all instances are equal.
        return 1;
    }

    @Override
    public String toString()
    {
        return "direct";
    }

    public static final NoProxyCalculator INSTANCE = new NoProxyCalculator();

    private static final long serialVersionUID = 1L;
}
