package com.dalvinia.net.http.auth;

import java.io.Serializable;

/**
 * Credentials with which a user authenticates to a server or proxy.
 */
public abstract class Identity implements Serializable
{
    protected Identity()
    {
    }

    public abstract String getUsername();

    public abstract String getPassword();

    /**
     * Returns the Windows domain of the user, or null.
     */
    public String getDomain()
    {
        return null;
    }

    /**
     * Tests whether the identity needs dynamic content support (e.g. credentials taken from a
     * dataset rather than fixed ones).
     */
    public boolean hasProContent()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + '[' + getUsername() + ']';
    }

    private static final long serialVersionUID = 1L;
}
