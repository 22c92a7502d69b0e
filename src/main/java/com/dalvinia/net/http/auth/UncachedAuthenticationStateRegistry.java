package com.dalvinia.net.http.auth;

/**
 * Answers challenges with the identities of a supplier and remembers nothing, so every protected
 * request is first challenged.
 */
public class UncachedAuthenticationStateRegistry implements AuthenticationStateRegistry, ProxyAuthenticationStateFactory
{
    public UncachedAuthenticationStateRegistry(IdentitySupplier<? extends Identity> supplier)
    {
        _supplier = supplier;
    }

    @Override
    public Identity findIdentity(String realm)
    {
        return _supplier.getIdentity(realm);
    }

    @Override
    public void authenticationSucceeded(String url, String realm, HttpAuthenticationType type, String authorization)
    {
    }

    @Override
    public String getPreemptiveAuthorization(String url)
    {
        return null;
    }

    @Override
    public void reset()
    {
    }

    /**
     * Nothing is kept, so the registry itself serves every proxy connection.
     */
    @Override
    public AuthenticationStateRegistry createProxyAuthenticationState()
    {
        return this;
    }

    private final IdentitySupplier<? extends Identity> _supplier;
}
