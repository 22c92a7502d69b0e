package com.dalvinia.windows.security;

import java.io.Closeable;
import java.io.IOException;

/**
 * A Windows access token handle (HANDLE from OpenProcessToken, LogonUser, ...).
 */
public class AccessToken implements Closeable {

    /**
     * @param handle the token handle; created by the native code
     */
    protected AccessToken(long handle) {
        _handle = handle;
    }

    /**
     * Closes the handle; later calls do nothing.
     */
    public void close() throws IOException {
        synchronized (this) {
            if (_closed) {
                return;
            }
            _closed = true;
        }
        closeHandle(_handle);
    }

    private static native void closeHandle(long handle) throws IOException;

    private final long _handle;
    private boolean _closed = false;
}
