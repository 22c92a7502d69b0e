package com.dalvinia.net.http.proxy;

/**
 * The proxy configuration that load profiles follow unless they have their own. By default the
 * proxy settings of the network of the machine running the test are used and testcases are
 * rewritten to match them (a request recorded through the recording proxy is sent in origin form
 * where no proxy applies). Read strategy and flag under a lock on the instance to get a consistent
 * pair.
 */
public final class DefaultProxyStrategyConfiguration implements ProxyStrategyConfiguration
{
    private DefaultProxyStrategyConfiguration()
    {
    }

    public static DefaultProxyStrategyConfiguration getInstance()
    {
        return INSTANCE;
    }

    @Override
    public synchronized ProxySelectionStrategy getStrategy()
    {
        return _strategy;
    }

    public synchronized void setStrategy(ProxySelectionStrategy strategy)
    {
        _strategy = (strategy == null) ? ProxySelectionStrategies.SYSTEM_SETTINGS : strategy;
    }

    @Override
    public synchronized boolean willProxifyTestcase()
    {
        return _proxify;
    }

    public synchronized void setProxifyTestcase(boolean proxify)
    {
        _proxify = proxify;
    }

    private static final DefaultProxyStrategyConfiguration INSTANCE = new DefaultProxyStrategyConfiguration();

    private ProxySelectionStrategy _strategy = ProxySelectionStrategies.SYSTEM_SETTINGS;
    private boolean _proxify = true;
}
