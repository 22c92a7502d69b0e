/*
 * Holds the requested host name with the remote and local socket addresses of a direct connection,
 * compares all three for equality and prints them as "host (remote from local)".
 */
package com.dalvinia.net;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * A TCP connection straight to a host: the host name that was asked for and the addresses the
 * socket connected.
 */
public class DirectConnectionEndPoint implements ConnectionEndPoint, Serializable {
    public DirectConnectionEndPoint(String hostname, InetSocketAddress remote, InetSocketAddress local) {
        _hostname = hostname;
        _remote = remote;
        _local = local;
    }

    public String getHostname() {
        return _hostname;
    }

    public InetSocketAddress getRemoteAddress() {
        return _remote;
    }

    public InetSocketAddress getLocalAddress() {
        return _local;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DirectConnectionEndPoint))
            return false;
        DirectConnectionEndPoint other = (DirectConnectionEndPoint) o;
        return eq(_hostname, other._hostname) && eq(_remote, other._remote) && eq(_local, other._local);
    }

    @Override
    public int hashCode() {
        // Leaving out the local address still keeps the hash contract, because end points that are
        // equal also agree on the host name and the remote address, so their hashes match.
        return (_hostname == null ? 0 : _hostname.hashCode()) * 31 + (_remote == null ? 0 : _remote.hashCode());
    }

    @Override
    public String toString() {
        return _hostname + " (" + _remote + " from " + _local + ")";
    }

    /**
     * Null matches only null; otherwise the first value's equals decides.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private final String _hostname;
    private final InetSocketAddress _remote;
    private final InetSocketAddress _local;

    private static final long serialVersionUID = 1L;
}
