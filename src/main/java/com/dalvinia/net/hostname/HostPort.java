package com.dalvinia.net.hostname;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A checked host name (or literal address) and a port.
 */
public final class HostPort implements Serializable {
    /**
     * @throws InvalidHostnameException if host is not a valid host name or literal address
     */
    public HostPort(String host, int port) throws InvalidHostnameException {
        if (host == null)
            throw new InvalidHostnameException(null);
        String h = host.trim();
        if (h.startsWith("[") && h.endsWith("]"))
            h = h.substring(1, h.length() - 1);
        if (!isValidHostname(h))
            throw new InvalidHostnameException(host);
        if (port < 0 || port > 65535)
            throw new IllegalArgumentException("port out of range: " + port);
        _host = h;
        _port = port;
    }

    public String getHostName() {
        return _host;
    }

    public int getPort() {
        return _port;
    }

    /**
     * True for a DNS host name (letters, digits, hyphens and dots, labels of 1 to 63 characters,
     * at most 253 in all), a dotted IPv4 address or an IPv6 address.
     */
    public static boolean isValidHostname(String host) {
        if (host == null || host.length() == 0)
            return false;
        if (host.indexOf(':') >= 0)
            return IPV6.matcher(host).matches();
        String h = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        if (h.length() == 0 || h.length() > 253)
            return false;
        return HOSTNAME.matcher(h).matches();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostPort))
            return false;
        HostPort other = (HostPort) o;
        return _port == other._port && _host.equalsIgnoreCase(other._host);
    }

    @Override
    public int hashCode() {
        return _host.toLowerCase().hashCode() * 31 + _port;
    }

    @Override
    public String toString() {
        if (_host.indexOf(':') >= 0)
            return "[" + _host + "]:" + _port;
        return _host + ":" + _port;
    }

    private static final Pattern HOSTNAME = Pattern.compile(
            "([A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)(\\.[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)*");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]+(%[A-Za-z0-9_.]+)?");

    private final String _host;
    private final int _port;

    private static final long serialVersionUID = 1L;
}
