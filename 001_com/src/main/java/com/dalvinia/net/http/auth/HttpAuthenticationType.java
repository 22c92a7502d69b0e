package com.dalvinia.net.http.auth;

import java.util.Locale;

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

    /**
     * Returns the type of a scheme name (any case), or null for an unknown scheme.
     */
    public static HttpAuthenticationType forScheme(String scheme)
    {
        if (scheme == null)
            return null;
        String s = scheme.trim().toLowerCase(Locale.ENGLISH);
        for (HttpAuthenticationType type : values())
        {
            if (type._scheme.toLowerCase(Locale.ENGLISH).equals(s))
                return type;
        }
        return null;
    }

    private final String _scheme;
}
