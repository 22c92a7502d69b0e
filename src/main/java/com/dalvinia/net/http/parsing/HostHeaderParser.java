package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpConstants;

/**
 * Splits a Host header value (or any "host[:port]") into host and port. IPv6 literals are
 * written in brackets, e.g. "[::1]:8080".
 */
public final class HostHeaderParser
{
    private HostHeaderParser()
    {
    }

    /**
     * Returns the host part (brackets kept for IPv6 literals), or null for null.
     */
    public static String getHost(String host_port)
    {
        if (host_port == null)
            return null;
        String hp = host_port.trim();
        int colon = findPortSeparator(hp);
        return (colon < 0) ? hp : hp.substring(0, colon);
    }

    /**
     * Returns the port given, else the default port of the protocol. An unreadable port gives the
     * default port too.
     */
    public static int getPort(String host_port, boolean secure)
    {
        if (host_port != null)
        {
            String hp = host_port.trim();
            int colon = findPortSeparator(hp);
            if (colon >= 0)
            {
                try
                {
                    return Integer.parseInt(hp.substring(colon + 1).trim());
                }
                catch (NumberFormatException nfe)
                {
                    // fall through to the default port
                }
            }
        }
        return HttpConstants.getDefaultPort(secure);
    }

    /**
     * Returns the host without IPv6 brackets, as used to open a connection.
     */
    public static String getHostAddress(String host_port)
    {
        String host = getHost(host_port);
        if (host != null && host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        return host;
    }

    private static int findPortSeparator(String hp)
    {
        int bracket = hp.lastIndexOf(']');
        int colon = hp.lastIndexOf(':');
        if (colon <= bracket)
            return -1;
        // an unbracketed IPv6 literal has several colons and no port
        if (bracket < 0 && hp.indexOf(':') != colon)
            return -1;
        return colon;
    }
}
