package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * Outcome of {@link PortalServiceDatabase#heartbeatSeat}: whether the seat lease is still held, and
 * until when.
 */
public class HeartbeatResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean held;
    private long leaseExpiration;

    public HeartbeatResult() {
    }

    public HeartbeatResult(boolean held, long leaseExpiration) {
        this.held = held;
        this.leaseExpiration = leaseExpiration;
    }

    public boolean isHeld() {
        return held;
    }

    public long getLeaseExpiration() {
        return leaseExpiration;
    }
}
