/*
 * Models the predefined top-level registry keys as fixed handle constants that are compared and
 * hashed by handle alone and whose close does nothing. The static helpers and native methods open
 * keys beneath them. openRegistryCurrentUserSubKey opens the current-user root, opens the subkey
 * and closes the root before returning, so only the subkey stays with the caller.
 */
package com.dalvinia.windows.registry;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.security.AccessToken;

import java.io.IOException;

/**
 * The predefined root keys of the Windows registry.
 */
public final class RegistryRoot extends RegistryKey {

    static {
        // ensure WindowsServices library is loaded
        WindowsServices.winInit();
    }

    // the HKEY_... values are unsigned 32-bit values, held as longs
    public static final RegistryRoot HKEY_CLASSES_ROOT         = new RegistryRoot(0x80000000L);
    public static final RegistryRoot HKEY_CURRENT_CONFIG       = new RegistryRoot(0x80000005L);
    public static final RegistryRoot HKEY_CURRENT_USER         = new RegistryRoot(0x80000001L);
    public static final RegistryRoot HKEY_DYN_DATA             = new RegistryRoot(0x80000006L);
    public static final RegistryRoot HKEY_LOCAL_MACHINE        = new RegistryRoot(0x80000002L);
    public static final RegistryRoot HKEY_PERFORMANCE_DATA     = new RegistryRoot(0x80000004L);
    public static final RegistryRoot HKEY_PERFORMANCE_NLSTEXT  = new RegistryRoot(0x80000060L);
    public static final RegistryRoot HKEY_PERFORMANCE_TEXT     = new RegistryRoot(0x80000050L);
    public static final RegistryRoot HKEY_USERS                = new RegistryRoot(0x80000003L);

    /**
     * All the object-equivalents for windows API constants in the registry
     * are unsigned longs.
     */
	RegistryRoot(long handle) {
		super(handle);
	}

	/**
	 * Predefined root keys are never closed.
	 */
	@Override
	public void close() {
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof RegistryRoot && ((RegistryRoot)obj)._handle == this._handle)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits, so HKEY_CLASSES_ROOT (0x80000000L) hashes to
		// Integer.MIN_VALUE; equal handles still give equal hashes.
		return (int)this._handle;
	}


    /**
     * The reference keeps the handle, so RootReference.openKey can rebuild a root that equals this
     * one.
     */
    public RootReference createReference() {
        return new RootReference(_handle);
    }

	public static native RegistryKey openRegistryCurrentUser(int openflags) throws IOException;

    public static RegistryKey openRegistryCurrentUserSubKey(String subkey, int openflags) throws IOException {
        // 0x20000: READ_CONTROL
        RegistryKey hkcu = openRegistryCurrentUser(131072);
        try {
            return hkcu.openSubKey(subkey, openflags);
        } finally {
            // Runs even when openSubKey throws, so the current-user key is released on every path.
            hkcu.close();
        }
    }

	public static native RegistryKey openRegistryUserClassesRoot(AccessToken token, int samDesired) throws IOException;
	
	public native RegistryKey connectRemoteKey(String machinename) throws IOException;
}
