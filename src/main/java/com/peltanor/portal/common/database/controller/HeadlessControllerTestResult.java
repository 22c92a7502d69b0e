/*
 * Holds one load test's name, start time, end time and maximum user count as a serializable value.
 * The four-argument constructor sets every field, and the getters only read them back, since no
 * method changes a field.
 */
package com.peltanor.portal.common.database.controller;

import java.io.Serializable;

/**
 * Metadata about a load test run by a headless controller, stored by the portal.
 */
public class HeadlessControllerTestResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private long startTime;
    private long endTime;
    private int maxUsers;

    /**
     * Leaves the name null and the three numbers 0, and no setter exists to change them
     * afterwards.
     */
    public HeadlessControllerTestResult() {
    }

    public HeadlessControllerTestResult(String name, long startTime, long endTime, int maxUsers) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxUsers = maxUsers;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getMaxUsers() {
        return maxUsers;
    }
}
