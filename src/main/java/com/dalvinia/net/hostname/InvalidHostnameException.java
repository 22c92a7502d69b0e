package com.dalvinia.net.hostname;

/**
 * A host name that does not follow the syntax of host names or literal addresses.
 */
public class InvalidHostnameException extends Exception {
    public InvalidHostnameException(String hostname) {
        super("Invalid host name: " + hostname);
        _hostname = hostname;
    }

    public String getHostname() {
        return _hostname;
    }

    private final String _hostname;

    private static final long serialVersionUID = 1L;
}
