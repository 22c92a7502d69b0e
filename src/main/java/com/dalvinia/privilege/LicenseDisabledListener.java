package com.dalvinia.privilege;

/**
 * Told when a licence is disabled or removed by the privilege manager.
 */
public interface LicenseDisabledListener {

    void licenseDisabled(LicenseDisabledEvent evt);

    /**
     * Called when this listener is replaced, so that events it still holds can be handed on.
     * A listener that holds no events has nothing to do.
     */
    default void replaceListener(LicenseDisabledListener listener) {
    }
}
