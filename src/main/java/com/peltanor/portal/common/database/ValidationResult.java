package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * Result of {@link PortalServiceDatabase#validateLicense}: whether the key is valid and, if not, why.
 */
public class ValidationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean valid;
    private String message;

    public ValidationResult() {
    }

    public ValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
