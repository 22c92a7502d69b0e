package com.dalvinia.privilege;

/**
 * Factory for functional-test privileges from a generic privilege set.
 */
public class FunctionalTestPrivileges {

    /**
     * The answer reads the set at call time: the test suite privilege is granted by the presence
     * of the "testsuite" privilege.
     */
    public static IFunctionalTestPrivileges getFunctionalTestPrivileges(final PrivilegeSet set) {
        return new IFunctionalTestPrivileges() {
            public boolean hasTestSuitePrivilege() {
                return set.getPrivilege("testsuite") != null;
            }
        };
    }

    /**
     * Without a licence no test suites are granted.
     */
    public static IFunctionalTestPrivileges getDemoFunctionalTestPrivileges() {
        return new IFunctionalTestPrivileges() {
            public boolean hasTestSuitePrivilege() {
                return false;
            }
        };
    }
}
