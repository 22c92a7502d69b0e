/*
 * Stores a predefined root key handle as a serializable reference; openKey wraps it in a
 * RegistryRoot that equals the matching constant.
 */
package com.dalvinia.windows.registry;

public final class RootReference implements RegistryReference {
    
    private final long _handle;

    public RootReference(int handle) {
        // Masking reads the int as unsigned: 0x80000002 is negative as an int but becomes
        // 2147483650L here.
        this(handle & 0xFFFFFFFFL);
    }
    
    RootReference(long handle) {
        _handle = handle;
    }

    @Override
    public RegistryRoot openKey(int security) {
        return new RegistryRoot(_handle);
    }
    
    private static final long serialVersionUID = 743591505061041046L;
    
    @Override
    public int hashCode() {
        return getClass().hashCode() ^ (int)_handle;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof RootReference) {
            if(_handle == ((RootReference)o)._handle) {
                return true;
            }
        }
        return false;
    }
    
}
