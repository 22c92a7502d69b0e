package com.dalvinia.windows.ras;

/**
 * The name of a phonebook entry (RASENTRYNAME), as listed by {@link RasSupport}. Created by the
 * native code.
 */
public class RasEntryName {

    public RasEntryName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }

    private final String _name;
}
