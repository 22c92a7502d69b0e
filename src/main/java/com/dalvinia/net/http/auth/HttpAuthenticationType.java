package com.dalvinia.net.http.auth;

/**
 * The HTTP authentication schemes, as named in WWW-Authenticate and Proxy-Authenticate.
 */
public enum HttpAuthenticationType
{
    BASIC("Basic"),
    DIGEST("Digest"),
    NTLM("NTLM"),
    NEGOTIATE("Negotiate");

    HttpAuthenticationType(String scheme)
    {
        _scheme = scheme;
    }

    /**
     * Returns the scheme name as written in the headers.
     */
    public String getScheme()
    {
        return _scheme;
    }

    private final String _scheme;
}
