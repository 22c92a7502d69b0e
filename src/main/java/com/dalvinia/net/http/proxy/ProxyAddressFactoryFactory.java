package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates the proxy chooser described by proxy settings.
 */
public final class ProxyAddressFactoryFactory
{
    private ProxyAddressFactoryFactory()
    {
    }

    /**
     * Returns the chooser for the settings: a script chooser for automatic configuration, fixed
     * proxies for manual settings, or direct connections.
     */
    public static iProxyAddressFactory create(BrowserProxySettings settings)
    {
        if (settings == null)
            return NoProxyCalculator.INSTANCE;
        iProxyAddressFactory manual = NoProxyCalculator.INSTANCE;
        if (settings.useProxy())
        {
            String http = settings.getProxyHostPort("http");
            String https = settings.getProxyHostPort("https");
            if (http != null || https != null)
                manual = new ManualProxyCalculator(http, https, settings.getProxyIgnoreCalculator(), null);
        }
        if (settings.useAutoProxy())
        {
            try
            {
                URL url = settings.getAutoProxyUrl();
                if (url != null)
                    return new AutoProxyCalculator(url, manual);
            }
            catch (MalformedURLException mue)
            {
                Debug.log.out("ProxyAddressFactoryFactory - invalid automatic configuration URL " + settings.getAutoProxy(), mue);
            }
        }
        return manual;
    }

    /**
     * Returns the chooser for the default proxy configuration of this machine.
     */
    public static iProxyAddressFactory createDefault()
    {
        return create(ProxyConfigurationManager.getInstance().getDefaultProxyConfiguration());
    }
}
