package com.dalvinia.privilege;

import com.dalvinia.util.Duration;

import java.util.Collection;

/**
 * Checks installed licences against the licence server in the background, and records the outcome
 * on each set ({@link PrivilegeSet#setValidationStatus(ValidationStatus)}).
 */
public interface LicenseValidator2 {

    /**
     * Queues the sets for validation after the delay.
     */
    void scheduleBackgroundValidation(Collection<PrivilegeSet> sets, Duration delay);
}
