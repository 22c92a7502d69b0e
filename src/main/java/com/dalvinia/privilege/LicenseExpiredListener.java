package com.dalvinia.privilege;

/**
 * Told after a temporary licence has expired and was removed.
 */
public interface LicenseExpiredListener {

    void licenseExpired(PrivilegeSet set);
}
