package com.dalvinia.net.http.proxy;

/**
 * A strategy that follows the default proxy configuration of the machine where it is used.
 */
public final class DeferredProxySelectionStrategy implements ProxySelectionStrategy
{
    private DeferredProxySelectionStrategy()
    {
    }

    @Override
    public iProxyAddressFactory getProxyCalculator()
    {
        return simplify(this).getProxyCalculator();
    }

    /**
     * Replaces a deferred strategy by the strategy of the default configuration; other strategies
     * are returned unchanged.
     */
    public static ProxySelectionStrategy simplify(ProxySelectionStrategy strategy)
    {
        if (!(strategy instanceof DeferredProxySelectionStrategy))
            return strategy;
        ProxySelectionStrategy resolved = DefaultProxyStrategyConfiguration.getInstance().getStrategy();
        if (resolved == null || resolved instanceof DeferredProxySelectionStrategy)
            return ProxySelectionStrategies.SYSTEM_SETTINGS;
        return resolved;
    }

    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public String toString()
    {
        return "default proxy configuration";
    }

    public static final DeferredProxySelectionStrategy INSTANCE = new DeferredProxySelectionStrategy();

    private static final long serialVersionUID = 1L;
}
