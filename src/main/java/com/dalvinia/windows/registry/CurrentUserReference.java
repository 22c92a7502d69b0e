package com.dalvinia.windows.registry;

import java.io.IOException;

/**
 * A reference to the HKEY_CURRENT_USER key of the user the calling thread runs as (which may
 * differ from the process's user when impersonating).
 */
public final class CurrentUserReference implements RegistryReference {

    public CurrentUserReference() {
    }

    public RegistryKey openKey(int security) throws IOException {
        return RegistryRoot.openRegistryCurrentUser(security);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CurrentUserReference;
    }

    private static final long serialVersionUID = 1L;
}
