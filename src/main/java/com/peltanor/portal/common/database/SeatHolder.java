package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * Snapshot of a single active seat on (user, host). Returned as a list in
 * {@link AcquireSeatResult} when a grant is denied (so the client can tell
 * the user who is currently holding the seats) and in
 * {@link ActiveSeatsResult}.
 */
public class SeatHolder implements Serializable {
    /**
     * Kept fixed so lists of holders inside AcquireSeatResult and ActiveSeatsResult still
     * deserialize after compatible field additions.
     */
    private static final long serialVersionUID = 1L;

    private String user;
    private String host;
    private long acquired;
    private long lastSeen;

    /**
     * Leaves user and host null and both timestamps 0, so display code cannot assume non-null
     * strings.
     */
    public SeatHolder() {
    }

    /**
     * Both timestamps are stored as given, with no check that lastSeen is at or after acquired.
     */
    public SeatHolder(String user, String host, long acquired, long lastSeen) {
        this.user = user;
        this.host = host;
        this.acquired = acquired;
        this.lastSeen = lastSeen;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getAcquired() {
        return acquired;
    }

    public void setAcquired(long acquired) {
        this.acquired = acquired;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
