package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * The proxy configuration of a load profile, which either follows the default configuration or
 * has its own.
 */
public interface InheritableProxyStrategyConfiguration extends ProxyStrategyConfiguration, Serializable
{
    /**
     * Tests whether the default configuration applies.
     */
    boolean isInherited();

    void setInherited(boolean inherited);

    void setStrategy(ProxySelectionStrategy strategy);

    void setProxifyTestcase(boolean proxify);
}
