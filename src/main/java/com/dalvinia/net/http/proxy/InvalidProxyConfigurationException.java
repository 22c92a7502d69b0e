package com.dalvinia.net.http.proxy;

/**
 * Thrown when proxy settings cannot be used (e.g. they point back at the recorder itself).
 */
public class InvalidProxyConfigurationException extends Exception
{
    public InvalidProxyConfigurationException()
    {
        super("invalid proxy configuration");
    }

    private static final long serialVersionUID = 1L;
}
