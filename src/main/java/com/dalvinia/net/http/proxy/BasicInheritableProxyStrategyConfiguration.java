package com.dalvinia.net.http.proxy;

/**
 * A profile's proxy configuration; until changed it follows the default configuration.
 */
public class BasicInheritableProxyStrategyConfiguration implements InheritableProxyStrategyConfiguration
{
    public BasicInheritableProxyStrategyConfiguration()
    {
    }

    @Override
    public boolean isInherited()
    {
        return _inherited;
    }

    @Override
    public void setInherited(boolean inherited)
    {
        _inherited = inherited;
    }

    /**
     * Returns the own strategy, or a strategy deferred to the default configuration where the
     * test runs.
     */
    @Override
    public ProxySelectionStrategy getStrategy()
    {
        if (_inherited || _strategy == null)
            return DeferredProxySelectionStrategy.INSTANCE;
        return _strategy;
    }

    @Override
    public void setStrategy(ProxySelectionStrategy strategy)
    {
        _strategy = strategy;
    }

    @Override
    public boolean willProxifyTestcase()
    {
        if (_inherited)
            return DefaultProxyStrategyConfiguration.getInstance().willProxifyTestcase();
        return _proxify;
    }

    @Override
    public void setProxifyTestcase(boolean proxify)
    {
        _proxify = proxify;
    }

    private boolean _inherited = true;
    private ProxySelectionStrategy _strategy;
    private boolean _proxify = false;

    private static final long serialVersionUID = 1L;
}
