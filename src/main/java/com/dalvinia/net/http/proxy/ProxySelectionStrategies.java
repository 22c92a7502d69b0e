package com.dalvinia.net.http.proxy;

/**
 * The proxy selection strategies.
 */
public final class ProxySelectionStrategies
{
    private ProxySelectionStrategies()
    {
    }

    /**
     * Returns the strategy to send to remote engines for a strategy simplified for the local
     * engine: explicit strategies travel as they are, and a strategy deferred to the default
     * configuration becomes the network settings of the remote machine.
     */
    public static ProxySelectionStrategy simplifyDeferredRemoteStrategy(ProxySelectionStrategy local)
    {
        if (local == null || local instanceof DeferredProxySelectionStrategy)
            return SYSTEM_SETTINGS;
        return local;
    }

    /**
     * Returns a strategy that always uses the given chooser.
     */
    public static ProxySelectionStrategy fixed(iProxyAddressFactory calculator)
    {
        return new FixedStrategy(calculator);
    }

    /** Uses the proxy settings of the network of the machine running the test. */
    public static final ProxySelectionStrategy SYSTEM_SETTINGS = new SystemSettingsStrategy();

    static final class FixedStrategy implements ProxySelectionStrategy
    {
        FixedStrategy(iProxyAddressFactory calculator)
        {
            _calculator = (calculator == null) ? NoProxyCalculator.INSTANCE : calculator;
        }

        @Override
        public iProxyAddressFactory getProxyCalculator()
        {
            return _calculator;
        }

        @Override
        public String toString()
        {
            return String.valueOf(_calculator);
        }

        private final iProxyAddressFactory _calculator;

        private static final long serialVersionUID = 1L;
    }

    static final class SystemSettingsStrategy implements ProxySelectionStrategy
    {
        @Override
        public iProxyAddressFactory getProxyCalculator()
        {
            return ProxyAddressFactoryFactory.create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
        }

        @Override
        public String toString()
        {
            return "network proxy settings";
        }

        private static final long serialVersionUID = 1L;
    }
}
