/*
 * Holds a user name, password, Windows domain and workstation set once at construction, and
 * returns the first three through the Identity getters; equality compares all four values
 * null-safely.
 */
package com.dalvinia.net.http.auth;

/**
 * An identity with fixed user name and password.
 */
public class FixedIdentity extends Identity
{
    /**
     * @param domain Windows domain, or null
     * @param workstation Windows workstation name, or null
     */
    public FixedIdentity(String username, String password, String domain, String workstation)
    {
        _username = username;
        _password = password;
        _domain = domain;
        _workstation = workstation;
    }

    @Override
    public String getUsername()
    {
        return _username;
    }

    @Override
    public String getPassword()
    {
        return _password;
    }

    @Override
    public String getDomain()
    {
        return _domain;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof is also false for null, so equals(null) returns false.
        if (!(o instanceof FixedIdentity))
            return false;
        FixedIdentity other = (FixedIdentity) o;
        return java.util.Objects.equals(_username, other._username) && java.util.Objects.equals(_password, other._password)
            && java.util.Objects.equals(_domain, other._domain) && java.util.Objects.equals(_workstation, other._workstation);
    }

    @Override
    public int hashCode()
    {
        // Hashes only user name and domain, a subset of what equals compares, so equal identities
        // always share a hash and identities differing only in password or workstation merely
        // collide.
        return java.util.Objects.hash(_username, _domain);
    }

    private final String _username;
    private final String _password;
    private final String _domain;
    private final String _workstation;

    private static final long serialVersionUID = 1L;
}
