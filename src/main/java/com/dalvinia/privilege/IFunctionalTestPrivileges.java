package com.dalvinia.privilege;

/**
 * Functional (QA) testing privileges of one licence.
 */
public interface IFunctionalTestPrivileges {

    /**
     * @return whether test suites may be run
     */
    boolean hasTestSuitePrivilege();
}
