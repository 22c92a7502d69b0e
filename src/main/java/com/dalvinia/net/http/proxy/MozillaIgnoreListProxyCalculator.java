/*
 * Decides whether a host bypasses the proxy by testing it against a list of "no proxy" entries.
 * The constructor trims and lower-cases each entry and drops empty ones. isIgnored strips a single
 * port from the host, then tests it against each entry in turn. Entries with a "/" are IPv4
 * network masks, handled by inNetwork and parseIPv4; all other entries are domain suffixes.
 */
package com.dalvinia.net.http.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Firefox's "no proxy for" list: an entry ".example.com" or "example.com" matches the domain and
 * its sub-domains, an entry "192.168.1.0/24" matches the IPv4 addresses of the network, and
 * "localhost" or an address matches that host.
 */
public class MozillaIgnoreListProxyCalculator implements iProxyIgnoreCalculator
{
    public MozillaIgnoreListProxyCalculator(List<String> entries)
    {
        _entries = new ArrayList<String>();
        for (String entry : entries)
        {
            String e = entry.trim().toLowerCase(Locale.ENGLISH);
            if (e.length() > 0)
                _entries.add(e);
        }
    }

    @Override
    public boolean isIgnored(String host)
    {
        if (host == null)
            return false;
        String h = host.toLowerCase(Locale.ENGLISH);
        int colon = h.lastIndexOf(':');
        // The port is stripped only when there is exactly one colon after any "]".
        // "proxy.example.com:8080" becomes "proxy.example.com", while a host with several colons
        // is left whole.
        if (colon > 0 && h.indexOf(']') < colon && h.indexOf(':') == colon)
            h = h.substring(0, colon);
        for (String entry : _entries)
        {
            int slash = entry.indexOf('/');
            // A slash at index 0 fails this test, so an entry such as "/24" is treated as a domain
            // rather than a network.
            if (slash > 0)
            {
                if (inNetwork(h, entry.substring(0, slash), entry.substring(slash + 1)))
                    return true;
                continue;
            }
            String domain = entry.startsWith(".") ? entry.substring(1) : entry;
            if (h.equals(domain) || h.endsWith('.' + domain))
                return true;
        }
        return false;
    }

    private static boolean inNetwork(String host, String network, String bits)
    {
        long address = parseIPv4(host);
        long net = parseIPv4(network);
        // A host name that is not a dotted IPv4 address never matches a network entry.
        if (address < 0 || net < 0)
            return false;
        int prefix;
        try
        {
            prefix = Integer.parseInt(bits);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        // A prefix of 0 or below matches every IPv4 address, and one above 32 is capped at 32,
        // which requires an exact match.
        if (prefix <= 0)
            return true;
        long mask = (0xffffffffL << (32 - Math.min(prefix, 32))) & 0xffffffffL;
        return (address & mask) == (net & mask);
    }

    private static long parseIPv4(String text)
    {
        String[] parts = text.split("\\.");
        if (parts.length != 4)
            return -1;
        long value = 0;
        for (String part : parts)
        {
            try
            {
                int b = Integer.parseInt(part);
                if (b < 0 || b > 255)
                    return -1;
                // Each of the four octets is shifted in from the right, so the result fits in 32
                // bits and is never negative, leaving -1 free to mean invalid.
                value = (value << 8) | b;
            }
            catch (NumberFormatException nfe)
            {
                return -1;
            }
        }
        return value;
    }

    @Override
    public String toString()
    {
        return _entries.toString();
    }

    private final List<String> _entries;

    private static final long serialVersionUID = 1L;
}
