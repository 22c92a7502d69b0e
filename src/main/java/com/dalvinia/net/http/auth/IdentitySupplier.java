package com.dalvinia.net.http.auth;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies the identity to use for an authentication realm.
 *
 * @param <T> the type of identity
 */
public class IdentitySupplier<T extends Identity>
{
    /**
     * Supplies the identities of a map keyed by realm.
     */
    public IdentitySupplier(Map<String, T> identities)
    {
        _identities = identities;
    }

    /**
     * Supplies one identity for every realm.
     */
    public IdentitySupplier(T identity)
    {
        _identities = Collections.singletonMap(null, identity);
    }

    /**
     * Returns the identity for the realm: the one registered for it, else the one registered
     * without realm, else the only identity there is; null if none applies.
     */
    public T getIdentity(String realm)
    {
        if (_identities == null || _identities.isEmpty())
            return null;
        if (realm != null)
        {
            T id = _identities.get(realm);
            if (id != null)
                return id;
        }
        if (_identities.containsKey(null))
            return _identities.get(null);
        if (_identities.containsKey(""))
            return _identities.get("");
        if (_identities.size() == 1)
            return _identities.values().iterator().next();
        return null;
    }

    private final Map<String, T> _identities;
}
