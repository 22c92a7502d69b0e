package com.dalvinia.privilege;

/**
 * The form of support a user is entitled to, from least to most.
 */
public enum SupportForm {
    /** no licence installed */
    DEMO,
    /** a licence without (current) support */
    COMMUNITY,
    /** a licence with current support */
    STANDARD
}
