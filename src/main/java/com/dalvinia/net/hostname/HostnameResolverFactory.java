package com.dalvinia.net.hostname;

/**
 * Creates the host name resolvers of the connections of a client (a virtual user, the recorder).
 */
public interface HostnameResolverFactory {
    HostnameResolver createResolver();

    void addListener(HostnameResolverListener listener);

    void removeListener(HostnameResolverListener listener);
}
