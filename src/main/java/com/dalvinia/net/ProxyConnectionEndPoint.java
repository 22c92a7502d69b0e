/*
 * Pairs a target host name with the direct connection to the proxy; socket addresses come from
 * that proxy connection, and equality needs both the host name and the proxy connection to match.
 */
package com.dalvinia.net;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * A host reached through a proxy: the target host name together with the direct connection to
 * the proxy.
 */
public class ProxyConnectionEndPoint implements ConnectionEndPoint, Serializable {
    public ProxyConnectionEndPoint(String hostname, DirectConnectionEndPoint proxy) {
        _hostname = hostname;
        _proxy = proxy;
    }

    public String getHostname() {
        return _hostname;
    }

    /**
     * The socket peer is the proxy, so its address is reported rather than the target host's; the
     * proxy end point must not be null, since this method, equals and hashCode dereference it.
     */
    public InetSocketAddress getRemoteAddress() {
        return _proxy.getRemoteAddress();
    }

    public InetSocketAddress getLocalAddress() {
        return _proxy.getLocalAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProxyConnectionEndPoint))
            return false;
        ProxyConnectionEndPoint other = (ProxyConnectionEndPoint) o;
        return (_hostname == null ? other._hostname == null : _hostname.equals(other._hostname))
                && _proxy.equals(other._proxy);
    }

    @Override
    public int hashCode() {
        return (_hostname == null ? 0 : _hostname.hashCode()) ^ _proxy.hashCode();
    }

    @Override
    public String toString() {
        return _hostname + " via " + _proxy;
    }

    private final String _hostname;
    private final DirectConnectionEndPoint _proxy;

    private static final long serialVersionUID = 1L;
}
