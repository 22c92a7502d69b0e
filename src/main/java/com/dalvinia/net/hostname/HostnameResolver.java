package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Turns a host name into the addresses a connection may try, in the order they should be tried.
 */
public interface HostnameResolver {
    /**
     * @param hostname host name or literal address
     * @return the addresses of the host, never empty
     * @throws UnknownHostException if the name cannot be resolved
     */
    InetAddress[] resolve(String hostname) throws UnknownHostException;
}
