package com.dalvinia.windows.ras;

import java.io.File;

/**
 * An active RAS connection (RASCONN). Created by the native code.
 */
public class RasConnection {

    /**
     * @param entry_name the phonebook entry the connection was made with
     * @param phonebook the path of the phonebook file holding the entry, or null
     */
    public RasConnection(String entry_name, String phonebook) {
        _entry_name = entry_name;
        _phonebook = phonebook;
    }

    public String getEntryName() {
        return _entry_name;
    }

    /**
     * @return the phonebook file, or null for the default phonebooks
     */
    public File getPhonebook() {
        return (_phonebook != null && _phonebook.length() > 0) ? new File(_phonebook) : null;
    }

    @Override
    public String toString() {
        return _entry_name;
    }

    private final String _entry_name;
    private final String _phonebook;
}
