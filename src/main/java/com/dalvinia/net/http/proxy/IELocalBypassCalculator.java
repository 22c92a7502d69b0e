package com.dalvinia.net.http.proxy;

import java.util.Locale;

/**
 * The "&lt;local&gt;" entry of Windows proxy exceptions: host names without a dot (intranet
 * names) and the loopback addresses bypass the proxy.
 */
public final class IELocalBypassCalculator implements iProxyIgnoreCalculator
{
    private IELocalBypassCalculator()
    {
    }

    @Override
    public boolean isIgnored(String host)
    {
        if (host == null)
            return false;
        String h = host.toLowerCase(Locale.ENGLISH);
        if (h.startsWith("["))
            return h.startsWith("[::1]");
        int colon = h.indexOf(':');
        if (colon >= 0)
            h = h.substring(0, colon);
        if (h.equals("localhost") || h.startsWith("127."))
            return true;
        return h.indexOf('.') < 0;
    }

    @Override
    public String toString()
    {
        return "<local>";
    }

    private Object readResolve()
    {
        return INSTANCE;
    }

    public static final IELocalBypassCalculator INSTANCE = new IELocalBypassCalculator();

    private static final long serialVersionUID = 1L;
}
