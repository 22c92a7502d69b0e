package com.aldelix.net;

/**
 * What a testcase tells its pages about itself.
 */
public interface HTTPTestCaseHints {
    /**
     * @return true if the testcase has been configured for replay
     */
    boolean testcaseHasBeenConfigured();

    /**
     * @return how many connections per host a user opens when replaying the testcase
     */
    int numberOfConcurrentConnections();
}
