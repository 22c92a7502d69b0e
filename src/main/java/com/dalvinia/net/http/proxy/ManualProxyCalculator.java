package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.util.Locale;

/**
 * Sends requests through fixed proxies (one for http, one for https), except to the hosts the
 * ignore calculator lets through directly.
 */
public class ManualProxyCalculator implements iProxyAddressFactory
{
    /**
     * @param http_proxy "host:port" for http requests, or null for direct
     * @param https_proxy "host:port" for https requests, or null for direct
     * @param ignore hosts reached directly, or null
     * @param credentials credentials for the proxies, or null
     */
    public ManualProxyCalculator(String http_proxy, String https_proxy, iProxyIgnoreCalculator ignore,
                                 FixedIdentity credentials)
    {
        _http_proxy = http_proxy;
        _https_proxy = https_proxy;
        _ignore = ignore;
        _credentials = credentials;
    }

    @Override
    public String getProxyAddress(String host, String url)
    {
        if (host != null && _ignore != null && _ignore.isIgnored(host))
            return null;
        boolean secure = url != null && url.toLowerCase(Locale.ENGLISH).startsWith("https:");
        return secure ? _https_proxy : _http_proxy;
    }

    @Override
    public boolean useProxy()
    {
        return _http_proxy != null || _https_proxy != null;
    }

    @Override
    public FixedIdentity getProxyCredentials()
    {
        return _credentials;
    }

    @Override
    public String toString()
    {
        return "proxy http=" + _http_proxy + " https=" + _https_proxy;
    }

    private final String _http_proxy;
    private final String _https_proxy;
    private final iProxyIgnoreCalculator _ignore;
    private final FixedIdentity _credentials;

    private static final long serialVersionUID = 1L;
}
