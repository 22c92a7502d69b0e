package com.dalvinia.privilege;

/**
 * The user identifier of this workstation could not be read or written.
 */
public class IdentifierLookupException extends Exception {

    public IdentifierLookupException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
