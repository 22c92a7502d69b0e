package com.dalvinia.net.hostname;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;

import java.net.UnknownHostException;

/**
 * The name server gave no answer when a cached host name was refreshed; the addresses resolved
 * earlier were kept.
 */
public class RefreshDeniedException extends UnknownHostException {
    public RefreshDeniedException(String hostname, Throwable cause) {
        super(hostname);
        _hostname = hostname;
        if (cause != null)
            initCause(cause);
    }

    public String getHostname() {
        return _hostname;
    }

    /**
     * Creates the warning that is recorded in the test results for this failure.
     *
     * @param hostname the host name whose refresh failed
     */
    public NetworkError createError(String hostname) {
        NetworkError error = new NetworkError(TextFactory.getText("NetworkError.hostname_refresh_failed",
                new Object[] { hostname }), this);
        error.setWarningOnly(true);
        return error;
    }

    private final String _hostname;

    private static final long serialVersionUID = 1L;
}
