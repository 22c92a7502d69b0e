/*
 * Adapts a PrivilegeSet into the ILoadTestPrivileges view, or supplies a fixed demo view with no
 * set behind it. The set-backed view queries the set on each call instead of caching results, and
 * each feature flag is true exactly when the named privilege is present. The demo view reports
 * every feature off, no expiration date, no backing set and a fixed user cap.
 */
package com.dalvinia.privilege;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.util.Date;

/**
 * Factory for generating Load Test-specific privileges from a generic privileges set.
 */
public class LoadTestPrivileges {

    /**
     * Returns a ILoadTestPrivileges interface for a specific PrivilegeSet.
     *
     * @param set The PrivilegeSet for which to retrieve the ILoadTestPrivileges interface.
     *
     * @return The ILoadTestPrivileges interface backed by the given set.
     */
    public static ILoadTestPrivileges getLoadTestPrivileges(final PrivilegeSet set) {
        // The anonymous class captures the final set parameter with no null check, so a null set
        // fails only when one of its methods is called.
        return new ILoadTestPrivileges() {

            public boolean hasServerMonitoringSupport() {
                if (set.getPrivilege("monitor") != null) {
                    return true;
                }
                return false;
            }
            
            public boolean hasRealBrowserSupport() {
                if (set.getPrivilege("loadtestRB") != null) {
                    return true;
                }
                return false;
            }
            
            public boolean hasDynatraceSupport() {
                if (set.getPrivilege("dynatrace") != null) {
                    return true;
                }
                return false;
            }
            
            // Three cases: no "loadtest" privilege gives 0, the privilege without a "users"
            // qualifier gives 1073741823, and otherwise the qualifier as an int, so users=250
            // gives 250.
            public long getMaxUsers() {
                Privilege p = set.getPrivilege("loadtest");
                if (p == null) {
                    return 0;
                }

                // no user qualifier means an effectively unlimited user count
                if (p.getQualifier("users") == null) {
                    // This value is 2^30 - 1, which also fits in an int.
                    return 1073741823L;
                }

                return p.getQualifierInt("users");
            }

            public String getLicenseName() {
                return set.getSerial();
            }

            public Date getExpirationDate() {
                return set.getExpiration();
            }

            public PrivilegeSet getBackingPrivilegeSet() {
                return set;
            }
        };
    }

    /**
     * Logs on every call and builds a new anonymous instance each time, so callers never share one
     * object.
     */
    public static ILoadTestPrivileges getDemoLoadTestPrivileges() {
        Debug.log.out("[FREE TIER DEBUG] getDemoLoadTestPrivileges() called");
        return new ILoadTestPrivileges() {

            public boolean hasServerMonitoringSupport() {
                return false;
            }
            
            public boolean hasRealBrowserSupport() {
                return false;
            }
            
            public boolean hasDynatraceSupport() {
                return false;
            }
            
            // Returns 500 whatever licenses are applied, logging on each call.
            public long getMaxUsers() {
                // Free tier: 500 VUs
                long maxUsers = 500L;
                Debug.log.out("[FREE TIER DEBUG] getDemoLoadTestPrivileges.getMaxUsers() returning: " + maxUsers + " (NO_LICENSE_VU_LIMIT)");
                return maxUsers;
            }

            public String getLicenseName() {
                // The name is localized text looked up by the key "Free_Edition" rather than a
                // license serial.
                return TextFactory.getText("Free_Edition");
            }

            public Date getExpirationDate() {
                return null;
            }

            // The null here and the null expiration date above mark the demo view, so callers must
            // handle both nulls.
            public PrivilegeSet getBackingPrivilegeSet() {
                return null;
            }
        };
    }
}
