package com.dalvinia.net.http.proxy;

/**
 * A proxy configuration for load tests: how proxies are chosen and whether the testcases are
 * rewritten to match (see the proxify command).
 */
public interface ProxyStrategyConfiguration
{
    ProxySelectionStrategy getStrategy();

    boolean willProxifyTestcase();
}
