package com.dalvinia.privilege;

import java.util.EventObject;

/**
 * A licence was disabled or removed. The event carries the reason (may be null) and a trace of
 * where it happened; the trace is cleared by whoever logs the event, so it is logged once.
 */
public class LicenseDisabledEvent extends EventObject {

    /**
     * @param message the reason, or null
     * @param set the licence
     * @param trace the exception that caused it, or null to record the current stack
     */
    public LicenseDisabledEvent(String message, PrivilegeSet set, Exception trace) {
        super(set);
        _message = message;
        _trace = (trace != null) ? trace : new Exception("license " + set.getSerial() + " disabled");
    }

    public String getMessage() {
        return _message;
    }

    public PrivilegeSet getPrivilegeSet() {
        return (PrivilegeSet) getSource();
    }

    public synchronized Throwable getStackTrace() {
        return _trace;
    }

    public synchronized void setStackTrace(Throwable trace) {
        _trace = trace;
    }

    private final String _message;
    private Throwable _trace;

    private static final long serialVersionUID = 1L;
}
