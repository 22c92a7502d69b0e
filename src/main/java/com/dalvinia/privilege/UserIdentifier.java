package com.dalvinia.privilege;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.usage.UsageLoggingManager;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * A collection of utility methods used to retrieve and handle the identifier (GUID) of a user for the purposes of
 * request licenses. Can determine the OS registry entries where this GUID is stored, and can double-check them against
 * past license values to guard against activating more than one workstation with the same license.
 */
public abstract class UserIdentifier {

    /**
     * Cached after the first successful lookup, so storage is not read again until wipeId. A
     * failed lookup throws and leaves the cache null, so the next call retries.
     */
    public synchronized static UUID getUserLicenseId() throws IdentifierLookupException {
        if (_user_id == null) {
            _user_id = lookupUserLicenseId();
        }
        return _user_id;
    }

    /**
     * Creates a new random ID and stores the value in the OS permanent storage system.
     *
     * @return the newly written ID value
     * @throws IdentifierLookupException failed to write the new ID value to storage
     */
    public synchronized static UUID wipeId() throws IdentifierLookupException {
        // Cleared first, so a failed write leaves no stale id cached and the next getUserLicenseId
        // looks it up again.
        _user_id = null;
        try {
            if (SystemFactory.getInstance().getSystem().isWindows()) {
                _user_id = wipeWindowsId();
            }
            else {
                _user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
            }
        }
        catch (UnsatisfiedLinkError ule) {
            _user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
        }
        return _user_id;
    }

    /**
     * True only when the set carries an id and it differs from this machine's. A set without an id
     * never triggers the local lookup or its exception.
     */
    public static boolean isActivatedOnDifferentWorkstation(PrivilegeSet set) throws IdentifierLookupException {
        UUID id = set.getUserIdentifier();
        if ((id != null) && !getUserLicenseId().equals(id)) {
            return true;
        }
        return false;
    }

    private static UUID lookupUserLicenseId() throws IdentifierLookupException {
        UUID id;
        try {
            if (SystemFactory.getInstance().getSystem().isWindows()) {
                id = getWindowsUserLicenseId();
            }
            else {
                id = UUID.fromString(UsageLoggingManager.getInstance().getIID());
            }
        }
        catch (UnsatisfiedLinkError ule) {
            id = UUID.fromString(UsageLoggingManager.getInstance().getIID());
        }
        return id;
    }

    private static UUID getWindowsUserLicenseId() throws IdentifierLookupException {
        UUID value = null;
        try {
            RegistryKey key = createWindowsKeyAccess();
            try {
                // A missing value is replaced by a new random id that is stored. A malformed value
                // is reported as an error and is not replaced.
                value = UUID.fromString(key.getStringValue(ID_VALUE_NAME));
            }
            catch (NoSuchElementException nsee) {
                value = createReplacementWindowsId(key);
            }
            catch (IllegalArgumentException iae) {
                throw new IdentifierLookupException(iae);
            }
            finally {
                key.close();
            }
        }
        catch (IOException ex) {
            throw new IdentifierLookupException(ex);
        }
        return value;
    }

    private static RegistryKey createWindowsKeyAccess() throws IOException {
        String keyname = getWindowsIdentifierKeyName();
        int regAccessMask = getRegAccessMask();
        // The root handle is closed once the subkey is obtained. The returned subkey belongs to
        // the caller, who must close it.
        RegistryKey hkcu = RegistryRoot.openRegistryCurrentUser(4 | regAccessMask);
        RegistryKey winkey;
        try {
            winkey = hkcu.createAndGetSubKey(keyname, false, 7 | regAccessMask);
        }
        finally {
            hkcu.close();
        }
        try {
            // A failure here is only logged, and id access continues.
            winkey.createAndGetSubKey("DefaultIcon", false, 1 | regAccessMask).close();
        }
        catch(IOException ex) {
            logException("createWindowsKeyAccess() - error creating DefaultIcon field", ex);
        }
        return winkey;
    }

    private static UUID wipeWindowsId() throws IdentifierLookupException {
        try {
            RegistryKey key = createWindowsKeyAccess();
            try {
                return createReplacementWindowsId(key);
            }
            finally {
                key.close();
            }
        } catch(IOException ex) {
            throw new IdentifierLookupException(ex);
        }
    }

    private static UUID createReplacementWindowsId(RegistryKey key) throws IOException {
        UUID replacement_value = UUID.randomUUID();
        // A failed write throws. A failed flush is only logged, so the new id is returned even if
        // it may not be persisted yet.
        key.setStringValue(ID_VALUE_NAME, replacement_value.toString());
        try {
            key.flush();
        }
        catch(IOException ex) {
            logException("createWindowsId - error flushing updated id to registry", ex);
        }
        return replacement_value;
    }

    private static String getWindowsIdentifierKeyName() {
        // max size is 8 for "Software", + 1, + 7 for "Classes", + 1, + 5 for "CLSID", + 1, + 38 for the GUID value as a string
        StringBuilder builder = new StringBuilder(61);
        builder.append("Software\\Classes\\CLSID\\");
        appendGuid(builder, WIN_ID);
        return builder.toString();
    }

    private static void writeHex(StringBuilder builder,
                                 int value,
                                 int bytes) {
        String str = Integer.toHexString(value).toUpperCase();
        // Left-pads with zeros to two hex digits per byte and never truncates, e.g. value 0xA with
        // bytes 2 gives "000A".
        for(int nibbles = bytes << 1; nibbles-- > str.length(); ) {
            builder.append('0');
        }
        builder.append(str);
    }

    /**
     * Writes the bytes as uppercase hex in braces with dashes, reading the int and the three
     * shorts little-endian. For example, leading bytes 01 02 03 04 give "04030201". Fewer than 10
     * bytes throws BufferUnderflowException, and all remaining bytes go into the last group.
     */
    private static void appendGuid(StringBuilder regkey, byte[] guid) {
        ByteBuffer buffer = ByteBuffer.wrap(guid);

        // The first element (Data1) is a 32-bit group stored as little-endian
        // The second element (Data2) is a 16-bit element also stored as little-endian
        // The third element (Data3) is a 16-bit element also stored as little-endian
        // The last element (Data4) is a final 64-bit value written out byte by byte in sequence
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        regkey.append('{');
        writeHex(regkey, buffer.getInt(), 4);

        for(int ct = 3; ct > 0; --ct) {
            regkey.append('-');
            writeHex(regkey, 0xFFFF & buffer.getShort(), 2); // mask off sign-extension to get a 16-bit hex value
        }

        regkey.append('-');
        while(buffer.hasRemaining()) {
            writeHex(regkey, 0xFF & buffer.get(), 1); // mask off sign-extension to get a byte hex value
        }

        regkey.append('}');
    }

    private static void logException(String message, Exception ex) {
        // Stack traces are logged only when the detail debug property is set. Otherwise only the
        // message is logged.
        if (!DEBUG_DETAIL) {
            ex = null;
        }
        Debug.log.out(message, ex);
    }

    /**
     * GUID of the CLSID registry key under which the identifier is stored.
     */
    private static byte[] WIN_ID = {
            (byte) 0xAB, 0x7D, 0x5E, 0x1F, (byte) 0xAB, (byte) 0xAE,
                    0x48, 0x4E, 0x2C, (byte) 0x87, 0x65, 0x42, (byte) 0xDD, 0x52, 0x27, (byte) 0xB7
    };

    private static final String ID_VALUE_NAME = "ActiveId";

    /**
     * Guarded by the class lock, since every reader and writer is synchronized static.
     */
    private static UUID _user_id = null;

    private static volatile int REG_ACCESS_MASK = -1;

    private static synchronized int getRegAccessMask() {
        // -1 means not yet computed. The mask is then decided once per run.
        if (REG_ACCESS_MASK == -1) {
            try {
                if (SystemFactory.getInstance().getSystem() instanceof XPSystem) {
                    REG_ACCESS_MASK = 512;
                } else {
                    REG_ACCESS_MASK = 0;
                }
            } catch (UnsatisfiedLinkError ule) {
                // native libraries not available
                Debug.log.out("UserIdentifier: Native libraries not available, using default registry access", ule);
                // Falls back to no extra access bits, as on non-XP systems.
                REG_ACCESS_MASK = 0;
            }
        }
        return REG_ACCESS_MASK;
    }

    public static final boolean DEBUG_DETAIL = DebugProperties.getDebugState("UserIdentifier.detail_exceptions");
}
