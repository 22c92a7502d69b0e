package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;

/**
 * A saved way to reach a registry key, which can be stored and reopened later.
 */
public interface RegistryReference extends Serializable {

    /**
     * Opens the key. The caller must close it.
     *
     * @param security the access rights wanted (REGSAM, e.g. 1 KEY_QUERY_VALUE, 2 KEY_SET_VALUE)
     * @throws java.util.NoSuchElementException when the key does not exist
     * @throws IOException when the key cannot be opened
     */
    RegistryKey openKey(int security) throws IOException;
}
