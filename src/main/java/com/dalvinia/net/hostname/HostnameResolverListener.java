package com.dalvinia.net.hostname;

/**
 * Told about events of the resolvers of a {@link HostnameResolverFactory}.
 */
public interface HostnameResolverListener {
    /**
     * A cached entry could not be refreshed; the addresses resolved earlier stay in use.
     *
     * @param hostname the host name whose refresh failed
     * @param exception the cause (a {@link RefreshDeniedException} when the name server refused)
     */
    void cacheRefreshFailureWarning(String hostname, Exception exception);
}
