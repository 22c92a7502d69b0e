/*
 * Names a registry key as a root reference plus a backslash-separated path and opens it on demand
 * by opening the parent, then the subkey. Chained references are flattened at construction, so the
 * parent is never itself a SubKeyReference and equality compares full paths.
 */
package com.dalvinia.windows.registry;

import java.io.IOException;

public final class SubKeyReference implements RegistryReference {
    
    private final RegistryReference _parent;
    private final String _keyname;
    
    public SubKeyReference(RegistryRoot root, String keyname) {
        this(root.createReference(), keyname);
    }
    
    public SubKeyReference(RegistryReference parent, String keyname) {
        if(parent==null | keyname==null) {
            throw new NullPointerException();
        }
        // Example: nesting "Vendor" under a reference to "Software" on a root yields that root's
        // reference with the key name Software\Vendor.
        if(parent instanceof SubKeyReference) {
            SubKeyReference skr = (SubKeyReference)parent;
            parent = skr._parent;
            keyname = skr._keyname + '\\' + keyname;
        }
        _parent = parent;
        _keyname = keyname;
    }
    
    public RegistryKey openKey(int security) throws IOException {
        // 0x20000: READ_CONTROL
        RegistryKey key = _parent.openKey(131072);
        try {
            return key.openSubKey(_keyname, security);
        } finally { 
            // The parent is closed even if openSubKey fails; the returned subkey is the caller's
            // to close.
            key.close();
        }
    }
    
    private static final long serialVersionUID = -5490996590887003291L;
    
    @Override
    public int hashCode() {
        return getClass().hashCode()
            ^ Integer.rotateLeft(_parent.hashCode(), 3)
            ^ Integer.rotateRight(_keyname.hashCode(), 4);
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof SubKeyReference)) {
            return false;
        }
        SubKeyReference that = (SubKeyReference)o;
        if(this._keyname.equals(that._keyname) && this._parent.equals(that._parent)) {
            return true;
        }
        return false;
    }
    
}
