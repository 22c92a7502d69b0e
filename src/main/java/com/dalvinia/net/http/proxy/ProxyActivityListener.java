package com.dalvinia.net.http.proxy;

/**
 * Told when traffic through the proxy starts after a quiet time and when it stops.
 */
public interface ProxyActivityListener
{
    void activityStarted();

    void activityStopped();
}
