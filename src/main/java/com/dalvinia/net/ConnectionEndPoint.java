package com.dalvinia.net;

import java.net.InetSocketAddress;

/**
 * The end point that a connection reaches: the server itself, or a server reached through a
 * proxy.
 */
public interface ConnectionEndPoint {
    /**
     * @return the name of the host that the requests are meant for
     */
    String getHostname();

    /**
     * @return the address and port of the socket peer (the server, or the proxy)
     */
    InetSocketAddress getRemoteAddress();

    /**
     * @return the local address and port of the socket
     */
    InetSocketAddress getLocalAddress();
}
