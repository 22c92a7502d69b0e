package com.dalvinia.windows.inet;

import com.aldelix.browser.ConnectionOption;
import com.aldelix.win32.WindowsServices;

import java.io.IOException;

/**
 * A WinINet handle (HINTERNET), for reading and changing the per-connection internet options
 * (INTERNET_OPTION_PER_CONNECTION_OPTION) through the Win32API native library.
 */
public final class InternetHandle {

    static {
        // ensure the Win32API library is loaded
        WindowsServices.winInit();
    }

    /**
     * The null handle: options set through it are the system-wide settings of the user.
     */
    public static final InternetHandle GLOBAL_HANDLE = new InternetHandle(0L);

    private InternetHandle(long handle) {
        _handle = handle;
    }

    /**
     * Fills the values of the options from the settings of the connection.
     *
     * @param connection the RAS connection name, or null for the LAN settings
     */
    public void queryConnectionOptions(String connection, ConnectionOption<?>[] options) throws IOException {
        queryOptions(_handle, connection, options);
    }

    /**
     * Stores the options' values in the settings of the connection and tells WinINet that the
     * settings changed.
     *
     * @param connection the RAS connection name, or null for the LAN settings
     */
    public void setConnectionOptions(String connection, ConnectionOption<?>[] options) throws IOException {
        setOptions(_handle, connection, options);
    }

    /**
     * Reads each option's _option_code and stores the result in its _value (an Integer for
     * integer options, else a String).
     */
    private static native void queryOptions(long handle, String connection, ConnectionOption<?>[] options) throws IOException;

    private static native void setOptions(long handle, String connection, ConnectionOption<?>[] options) throws IOException;

    private final long _handle;
}
