package com.aldelix.win32;

import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RootReference;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.Serializable;

/**
 * The registry key of older saved data: a root key handle and the path of a sub key under it. It
 * is only read from saved objects and turned into a {@link RegistryReference}.
 */
@Deprecated
public final class RegistryKey implements Serializable {
    public RegistryKey(int root_handle, String path) {
        _root = root_handle;
        _path = path;
    }

    public String getPath() {
        return _path;
    }

    /**
     * @return a reference to the same key
     */
    public RegistryReference upgradeToReference() {
        RootReference root = new RootReference(_root);
        if (_path == null || _path.length() == 0)
            return root;
        return new SubKeyReference(root, _path);
    }

    @Override
    public String toString() {
        return Integer.toHexString(_root) + '\\' + _path;
    }

    private final int _root;
    private final String _path;

    private static final long serialVersionUID = 1L;
}
