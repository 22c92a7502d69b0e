package com.dalvinia.privilege;

/**
 * Account tier detection and feature gating.
 *
 * License model:
 *   - PRO = active online entitlement OR valid load tester license file
 *   - FREE = no active paid entitlement
 *   - NONE = no account
 *
 * Feature gating:
 *   - Load testing, AI Assistant, dashboards, reports: allowed at FREE (limited)
 *   - Remote cloud engines: PRO only
 *   - Concurrent user limit: FREE capped at 500, PRO unlimited
 */
public class AccountTierService {

    /**
     * NONE stays in the enum, but getCurrentTier() below only ever yields FREE or PRO.
     */
    public enum AccountTier {
        /** @deprecated never returned by getCurrentTier() */
        @Deprecated NONE,
        FREE,
        PRO
    }

    /**
     * Nothing is cached, so each gate sees a license or entitlement change on its next call. A
     * missing PrivilegeManager falls back to FREE.
     */
    public static AccountTier getCurrentTier() {
        PrivilegeManager pm = PrivilegeManager.getInstance();
        if (pm != null) {
            // Both conditions are needed: license files must be present and at least one must be a
            // valid load tester license.
            if (pm.hasActualLicenseFiles() && pm.numberOfValidLoadTesterLicenses() > 0) {
                return AccountTier.PRO;
            }
            if (pm.hasActiveOnlineEntitlement()) {
                return AccountTier.PRO;
            }
        }
        return AccountTier.FREE;
    }

    /** Load testing is always permitted (subject to concurrent user limits on FREE). */
    public static boolean canExecuteLoadTests() {
        return true;
    }

    /** Remote cloud load engines are only available to PRO users. */
    public static boolean canUseCloudEngines() {
        return getCurrentTier() == AccountTier.PRO;
    }

    /** AI Assistant is always available. */
    public static boolean canUseAiAssistant() {
        return true;
    }

    /** Dashboard access is available to every tier except NONE. */
    public static boolean canAccessDashboard() {
        return getCurrentTier() != AccountTier.NONE;
    }

    /** Report generation is available to every tier except NONE. */
    public static boolean canGenerateReports() {
        return getCurrentTier() != AccountTier.NONE;
    }

    /**
     * Maximum concurrent user limit for the current tier.
     * FREE is capped at 500.
     */
    public static int getConcurrentUserLimit() {
        // PRO is given a 1,000,000 ceiling in place of a true "unlimited"; FREE and any other tier
        // get 500.
        switch (getCurrentTier()) {
            case PRO:
                return 1_000_000;
            default:
                return 500;
        }
    }

    public static String getTierDescription() {
        switch (getCurrentTier()) {
            case NONE:
                return "No Account (Sign up for free account to unlock load testing)";
            case FREE:
                return "FREE Account (Upgrade to PRO for cloud engines and unlimited features)";
            case PRO:
                return "PRO License (All features unlocked)";
            default:
                return "Unknown";
        }
    }
}
