package com.dalvinia.net.hostname;

/**
 * A {@link HostnameResolverListener} that ignores every event; subclasses override what they need.
 */
public class HostnameResolverListenerAdapter implements HostnameResolverListener {
    public void cacheRefreshFailureWarning(String hostname, Exception exception) {
    }
}
