package com.dalvinia.privilege;

import java.io.Serializable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * One privilege granted by a licence, e.g. "loadtest", with its qualifiers (e.g. "users" = 100).
 * Its state (enabled, expired, deactivated, version) is that of its licence.
 */
public class Privilege implements Serializable {

    Privilege(PrivilegeSet set, String name, Map<String, String> qualifiers) {
        _set = set;
        _name = name;
        _qualifiers = new TreeMap<String, String>(qualifiers);
    }

    public String getName() {
        return _name;
    }

    public PrivilegeSet getPrivilegeSet() {
        return _set;
    }

    /**
     * @return the qualifier's value, or null when the privilege has no such qualifier
     */
    public String getQualifier(String name) {
        return _qualifiers.get(name);
    }

    /**
     * @throws NoSuchElementException when the privilege has no such qualifier
     * @throws NumberFormatException when the value is not an integer
     */
    public int getQualifierInt(String name) {
        String value = getQualifier(name);
        if (value == null) {
            throw new NoSuchElementException(name);
        }
        return Integer.parseInt(value.trim());
    }

    public boolean isEnabled() {
        return _set.isEnabled();
    }

    public boolean isExpired() {
        return _set.isExpired();
    }

    public boolean isDeactivated() {
        return _set.isDeactivated();
    }

    public int getVersion() {
        return _set.getVersion();
    }

    public int getMininumVersion() {
        return _set.getMinimumVersion();
    }

    /**
     * Valid when the licence is enabled, not expired, not deactivated and covers the current
     * licence version.
     */
    public boolean isValid() {
        int current = CurrentLicenseVersion.get();
        return isEnabled() && !isExpired() && !isDeactivated()
            && getVersion() >= current && getMininumVersion() <= current;
    }

    @Override
    public String toString() {
        return _qualifiers.isEmpty() ? _name : _name + _qualifiers;
    }

    private final PrivilegeSet _set;
    private final String _name;
    private final TreeMap<String, String> _qualifiers;

    private static final long serialVersionUID = 1L;
}
