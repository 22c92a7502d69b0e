package com.dalvinia.net.http.auth;

/**
 * Holds what one user knows about authenticating: the identities it may use and, where
 * supported, the protection spaces already authenticated to.
 */
public interface AuthenticationStateRegistry
{
    /**
     * Returns the identity to answer a challenge of the realm with, or null.
     */
    Identity findIdentity(String realm);

    /**
     * Remembers that the request to url was answered after authenticating with the given
     * Authorization header value.
     */
    void authenticationSucceeded(String url, String realm, HttpAuthenticationType type, String authorization);

    /**
     * Returns the Authorization header value to send with a request to url before any challenge,
     * or null.
     */
    String getPreemptiveAuthorization(String url);

    /**
     * Forgets all authentication state (e.g. at the start of a new run of the testcase).
     */
    void reset();
}
