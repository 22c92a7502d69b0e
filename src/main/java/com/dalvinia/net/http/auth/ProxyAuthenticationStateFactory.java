package com.dalvinia.net.http.auth;

/**
 * Creates the authentication state that a user keeps for its proxies.
 */
public interface ProxyAuthenticationStateFactory
{
    AuthenticationStateRegistry createProxyAuthenticationState();
}
