package com.dalvinia.privilege;

import java.util.Date;

/**
 * Load testing privileges of one licence (or of the free edition).
 */
public interface ILoadTestPrivileges {

    boolean hasServerMonitoringSupport();

    boolean hasRealBrowserSupport();

    boolean hasDynatraceSupport();

    /**
     * @return the most virtual users a load test may run
     */
    long getMaxUsers();

    String getLicenseName();

    /**
     * @return when the licence expires, or null for never
     */
    Date getExpirationDate();

    /**
     * @return the set behind these privileges, or null for the free edition
     */
    PrivilegeSet getBackingPrivilegeSet();
}
