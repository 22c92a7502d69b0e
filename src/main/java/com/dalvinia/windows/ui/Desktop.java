package com.dalvinia.windows.ui;

import java.io.Closeable;
import java.io.IOException;

/**
 * A Windows desktop handle (HDESK), from {@link WindowsUISupport}.
 */
public class Desktop implements Closeable {

    /**
     * @param owned whether the handle was opened and must be closed (not for the handle of
     *        GetThreadDesktop)
     */
    Desktop(long handle, boolean owned) {
        _handle = handle;
        _owned = owned;
    }

    /**
     * Makes this the desktop of the calling thread (SetThreadDesktop).
     */
    public void setThreadDesktop() throws IOException {
        setThreadDesktop(_handle);
    }

    /**
     * Closes an opened desktop handle; later calls, and calls on a thread's desktop, do nothing.
     */
    public void close() throws IOException {
        synchronized (this) {
            if (!_owned || _closed) {
                return;
            }
            _closed = true;
        }
        closeDesktop(_handle);
    }

    private static native void setThreadDesktop(long handle) throws IOException;

    private static native void closeDesktop(long handle) throws IOException;

    private final long _handle;
    private final boolean _owned;
    private boolean _closed = false;
}
