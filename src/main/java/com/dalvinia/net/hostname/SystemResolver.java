package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves through the resolver of the operating system (and the address cache of the JVM).
 */
public class SystemResolver implements HostnameResolver {
    public static final SystemResolver INSTANCE = new SystemResolver();

    protected SystemResolver() {
    }

    public InetAddress[] resolve(String hostname) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(hostname);
        if (addresses == null || addresses.length == 0)
            throw new UnknownHostException(hostname);
        return addresses;
    }
}
