package com.aldelix.browser;

/**
 * The system (administrator) password needed to change the system proxy settings has not been
 * given.
 */
public class NoPasswordException extends Exception {
    public NoPasswordException() {
        super("No system password has been set");
    }

    private static final long serialVersionUID = 1L;
}
