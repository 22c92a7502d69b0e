package com.peltanor.portal.common.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of {@link PortalServiceDatabase#acquireSeat}. On success, carries
 * a lease id and expiry timestamp the caller must keep; the client is
 * expected to heartbeat at {@code heartbeatIntervalSeconds} using the
 * same leaseId. On denial, carries the current holders so the client can
 * show who is using the seats.
 */
public class AcquireSeatResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean granted;
    private String leaseId;
    private long expiresAt;
    private int heartbeatIntervalSeconds;
    /** Populated on denial; empty otherwise. */
    private List<SeatHolder> holders = new ArrayList<SeatHolder>();

    public AcquireSeatResult() {
    }

    /** Factory for a successful acquisition. */
    public static AcquireSeatResult granted(String leaseId, long expiresAt, int heartbeatIntervalSeconds) {
        // holders stays the empty default on a grant.
        AcquireSeatResult r = new AcquireSeatResult();
        r.granted = true;
        r.leaseId = leaseId;
        r.expiresAt = expiresAt;
        r.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
        return r;
    }

    /** Factory for a denial. */
    public static AcquireSeatResult allSeatsInUse(List<SeatHolder> currentHolders) {
        AcquireSeatResult r = new AcquireSeatResult();
        // leaseId stays null and expiresAt 0 on denial, so clients check isGranted() before using
        // them.
        r.granted = false;
        // A null list keeps the default empty list, so a denial from this factory never carries
        // null holders. setHolders can still set null.
        if (currentHolders != null) {
            // The caller's list is stored by reference, not copied, so later changes to it show
            // through getHolders().
            r.holders = currentHolders;
        }
        return r;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public String getLeaseId() {
        return leaseId;
    }

    public void setLeaseId(String leaseId) {
        this.leaseId = leaseId;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public int getHeartbeatIntervalSeconds() {
        return heartbeatIntervalSeconds;
    }

    public void setHeartbeatIntervalSeconds(int heartbeatIntervalSeconds) {
        this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
    }

    public List<SeatHolder> getHolders() {
        return holders;
    }

    public void setHolders(List<SeatHolder> holders) {
        this.holders = holders;
    }
}
