package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

/**
 * The per-connection state that authentication schemes bound to a connection look at.
 */
public interface ConnectionState
{
    /**
     * Returns the authenticator of the given type attached to the connection, or null.
     */
    AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type);
}
