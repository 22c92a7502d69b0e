package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * Says how the proxy chooser of a load test is found, where the test runs.
 */
public interface ProxySelectionStrategy extends Serializable
{
    iProxyAddressFactory getProxyCalculator();
}
