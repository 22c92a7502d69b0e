package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * Result of {@link PortalServiceDatabase#checkEntitlement}. Answers "what
 * can this caller do right now, and under which entitlement source?"
 */
public class EntitlementResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Entitlement source indicators. */
    public static final String SOURCE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String SOURCE_LEGACY_LICENSE = "LEGACY_LICENSE";
    public static final String SOURCE_NONE = "NONE";

    /**
     * isUnlimited compares for exactly -1. Unlike AIUsageQuotaInfo.isUnlimited, other negative
     * limits do not count as unlimited.
     */
    public static final int UNLIMITED = -1;

    /** True if the caller has any active entitlement at all. */
    private boolean active;

    /** One of {@link #SOURCE_SUBSCRIPTION}, {@link #SOURCE_LEGACY_LICENSE},
     * or {@link #SOURCE_NONE}. */
    private String source;

    /** Human-readable label of the subscription. */
    private String subscriptionLabel;

    private long expiration;

    // Limits from the entitlement. A concurrent limit of UNLIMITED means unlimited.
    private int concurrentLimit;
    private int inUse;
    private int vusLimit;

    private boolean site;
    private String supportType;

    /**
     * The default instance has active false, source null (not SOURCE_NONE), and all limits and
     * inUse at 0. A concurrentLimit of 0 is therefore not unlimited.
     */
    public EntitlementResult() {
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSubscriptionLabel() {
        return subscriptionLabel;
    }

    public void setSubscriptionLabel(String subscriptionLabel) {
        this.subscriptionLabel = subscriptionLabel;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public int getConcurrentLimit() {
        return concurrentLimit;
    }

    public void setConcurrentLimit(int concurrentLimit) {
        this.concurrentLimit = concurrentLimit;
    }

    public int getInUse() {
        return inUse;
    }

    public void setInUse(int inUse) {
        this.inUse = inUse;
    }

    public int getVusLimit() {
        return vusLimit;
    }

    public void setVusLimit(int vusLimit) {
        this.vusLimit = vusLimit;
    }

    public boolean isSite() {
        return site;
    }

    public void setSite(boolean site) {
        this.site = site;
    }

    public String getSupportType() {
        return supportType;
    }

    public void setSupportType(String supportType) {
        this.supportType = supportType;
    }

    public boolean isUnlimited() {
        // Only concurrentLimit is tested. vusLimit has no unlimited check here.
        return concurrentLimit == UNLIMITED;
    }
}
