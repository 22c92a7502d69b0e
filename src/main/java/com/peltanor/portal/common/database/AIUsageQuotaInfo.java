package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * Value object for AI usage quota information.
 * Contains current usage stats, limits, and period info.
 */
public class AIUsageQuotaInfo implements Serializable {
    /**
     * Fixed at 1, so added fields still deserialize against peers holding the older class.
     * Changing a field's type does not.
     */
    private static final long serialVersionUID = 1L;

    private int used;           // Current AI messages used in this period
    private int limit;          // Maximum AI messages allowed (-1 = unlimited)
    private int remaining;      // Messages remaining in this period (-1 if unlimited)
    private long periodStart;   // Start of current period
    private long periodEnd;     // End of current period

    public AIUsageQuotaInfo() {
    }

    /**
     * Values are stored as given. remaining is not derived from used and limit, so callers keep
     * them consistent, e.g. used=3 and limit=10 give remaining=7.
     */
    public AIUsageQuotaInfo(int used, int limit, int remaining, long periodStart, long periodEnd) {
        this.used = used;
        this.limit = limit;
        this.remaining = remaining;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    /**
     * Factory method for unlimited quota.
     * @return AIUsageQuotaInfo representing unlimited access
     */
    public static AIUsageQuotaInfo unlimited() {
        // Period bounds are 0 because an unlimited quota has no period.
        return new AIUsageQuotaInfo(0, -1, -1, 0, 0);
    }

    /**
     * Factory method for no AI access.
     * @return AIUsageQuotaInfo representing no AI access
     */
    public static AIUsageQuotaInfo noAccess() {
        return new AIUsageQuotaInfo(0, 0, 0, 0, 0);
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public long getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(long periodStart) {
        this.periodStart = periodStart;
    }

    public long getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(long periodEnd) {
        this.periodEnd = periodEnd;
    }

    /**
     * Check if quota has unlimited AI access.
     * @return true if limit is negative (unlimited)
     */
    public boolean isUnlimited() {
        // Any negative limit means unlimited, not only -1. remaining is not consulted here.
        return limit < 0;
    }

    /**
     * Check if quota is exceeded.
     * @return true if no messages remain and not unlimited
     */
    public boolean isExceeded() {
        // Any negative remaining on a limited quota also counts as exceeded. noAccess() always
        // reports exceeded. unlimited() never does, even though its remaining is -1.
        return !isUnlimited() && remaining <= 0;
    }

    @Override
    public String toString() {
        if (isUnlimited()) {
            return "AIUsageQuotaInfo[unlimited]";
        }
        return String.format("AIUsageQuotaInfo[used=%d, limit=%d, remaining=%d]", used, limit, remaining);
    }
}
