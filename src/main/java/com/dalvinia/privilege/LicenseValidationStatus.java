package com.dalvinia.privilege;

/**
 * Why a privilege is or is not granted, see PrivilegeManager.getLicenseValidationStatus.
 */
public enum LicenseValidationStatus {
    VALID,
    NO_LICENSE,
    DISABLED,
    DEACTIVATED,
    VERSION_OBSOLETE,
    VERSION_TOO_NEW,
    EXPIRED
}
