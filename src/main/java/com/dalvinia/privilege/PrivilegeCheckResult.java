package com.dalvinia.privilege;

/**
 * The answer of a feature gate: allowed, or refused because the feature needs a Pro licence or
 * subscription.
 */
public final class PrivilegeCheckResult {

    private static final PrivilegeCheckResult ALLOWED = new PrivilegeCheckResult(true);
    private static final PrivilegeCheckResult REQUIRES_SUBSCRIPTION = new PrivilegeCheckResult(false);

    private final boolean _allowed;

    private PrivilegeCheckResult(boolean allowed) {
        _allowed = allowed;
    }

    public static PrivilegeCheckResult allowed() {
        return ALLOWED;
    }

    public static PrivilegeCheckResult requiresSubscription() {
        return REQUIRES_SUBSCRIPTION;
    }

    public boolean isAllowed() {
        return _allowed;
    }

    @Override
    public String toString() {
        return _allowed ? "allowed" : "requires subscription";
    }
}
