package com.dalvinia.privilege;

/**
 * The outcome of checking a licence with the licence server.
 */
public enum ValidationStatus {
    /** not checked yet */
    UNKNOWN,
    VALID,
    /** the server refused the licence: it is deactivated */
    INVALID
}
