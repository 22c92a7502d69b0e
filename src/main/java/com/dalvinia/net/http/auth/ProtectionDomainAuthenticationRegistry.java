package com.dalvinia.net.http.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the protection spaces a user has authenticated to with Basic authentication (the
 * directory of the URL that was challenged) and sends the credentials with later requests below
 * them without waiting for a challenge, as browsers do.
 */
public class ProtectionDomainAuthenticationRegistry implements AuthenticationStateRegistry
{
    public ProtectionDomainAuthenticationRegistry(IdentitySupplier<? extends Identity> supplier)
    {
        _supplier = supplier;
    }

    @Override
    public Identity findIdentity(String realm)
    {
        return _supplier.getIdentity(realm);
    }

    @Override
    public synchronized void authenticationSucceeded(String url, String realm, HttpAuthenticationType type,
                                                     String authorization)
    {
        if (type != HttpAuthenticationType.BASIC || url == null || authorization == null)
            return;
        _domains.put(getDirectory(url), authorization);
    }

    @Override
    public synchronized String getPreemptiveAuthorization(String url)
    {
        if (url == null)
            return null;
        String best = null;
        String best_prefix = null;
        for (Map.Entry<String, String> entry : _domains.entrySet())
        {
            String prefix = entry.getKey();
            if (url.startsWith(prefix) && (best_prefix == null || prefix.length() > best_prefix.length()))
            {
                best_prefix = prefix;
                best = entry.getValue();
            }
        }
        return best;
    }

    @Override
    public synchronized void reset()
    {
        _domains.clear();
    }

    /**
     * Returns the URL up to and including the last slash of its path.
     */
    static String getDirectory(String url)
    {
        int query = url.indexOf('?');
        String path = (query >= 0) ? url.substring(0, query) : url;
        int scheme = path.indexOf("://");
        int path_start = path.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (path_start < 0)
            return path + '/';
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash + 1);
    }

    private final IdentitySupplier<? extends Identity> _supplier;
    private final Map<String, String> _domains = new LinkedHashMap<String, String>();
}
