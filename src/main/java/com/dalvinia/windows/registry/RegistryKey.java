package com.dalvinia.windows.registry;

import com.aldelix.win32.WindowsServices;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An open key of the Windows registry (an HKEY), accessed through the Win32API native library.
 * <p>
 * Reads throw {@link NoSuchElementException} when the value is absent and
 * {@link InvalidRegistryTypeException} (with the stored type) when it has another type. Opening a
 * sub key that does not exist throws {@link NoSuchElementException}; other failures of the
 * registry functions throw {@link com.aldelix.trainer.server.CodedSystemException} with the error
 * code (e.g. 5 for access denied). A null value name means the key's default value.
 */
public class RegistryKey implements Closeable {

    static {
        // ensure the Win32API library is loaded
        WindowsServices.winInit();
    }

    /**
     * @param handle the HKEY, as an unsigned value
     */
    RegistryKey(long handle) {
        _handle = handle;
    }

    /**
     * Opens an existing sub key; the caller must close it.
     *
     * @param samDesired the access rights (REGSAM)
     */
    public RegistryKey openSubKey(String subkey, int samDesired) throws IOException {
        return new RegistryKey(openKey(_handle, subkey, samDesired));
    }

    /**
     * Opens the sub key, creating it when it does not exist; the caller must close it.
     *
     * @param volatile_key whether a created key lives only until the system restarts
     * @param samDesired the access rights (REGSAM)
     */
    public RegistryKey createAndGetSubKey(String subkey, boolean volatile_key, int samDesired) throws IOException {
        return new RegistryKey(createKey(_handle, subkey, volatile_key, samDesired));
    }

    /**
     * @return the names of the direct sub keys
     */
    public String[] getAvailableSubKeys() throws IOException {
        return enumKeys(_handle);
    }

    /** Reads a REG_SZ value. */
    public String getStringValue(String name) throws IOException {
        return queryString(_handle, name, TYPE_SZ);
    }

    /** Reads a REG_EXPAND_SZ value, without expanding it. */
    public String getExpandableStringValue(String name) throws IOException {
        return queryString(_handle, name, TYPE_EXPAND_SZ);
    }

    /**
     * Reads a REG_SZ value, or a REG_EXPAND_SZ value with its %VARIABLE% references replaced by
     * the environment variables of this process (unknown ones are kept).
     */
    public String resolveStringValue(String name) throws IOException {
        try {
            return getStringValue(name);
        } catch (InvalidRegistryTypeException irte) {
            if (irte.TYPE != TYPE_EXPAND_SZ) {
                throw irte;
            }
            return expand(getExpandableStringValue(name), System.getenv());
        }
    }

    /** Reads a REG_BINARY value. */
    public byte[] getBinaryValue(String name) throws IOException {
        return queryBinary(_handle, name);
    }

    /** Reads a REG_DWORD value. */
    public int getIntValue(String name) throws IOException {
        return queryInt(_handle, name);
    }

    /** Reads a REG_QWORD value. */
    public long getLongValue(String name) throws IOException {
        return queryLong(_handle, name);
    }

    /** Reads a REG_MULTI_SZ value. */
    public ArrayList<String> getMultiStringValue(String name) throws IOException {
        String[] values = queryMultiString(_handle, name);
        ArrayList<String> result = new ArrayList<String>(values.length);
        for (String value : values) {
            result.add(value);
        }
        return result;
    }

    public void setStringValue(String name, String value) throws IOException {
        setString(_handle, name, value, TYPE_SZ);
    }

    public void setExpandableStringValue(String name, String value) throws IOException {
        setString(_handle, name, value, TYPE_EXPAND_SZ);
    }

    public void setBinaryValue(String name, byte[] value) throws IOException {
        setBinary(_handle, name, value);
    }

    public void setIntValue(String name, int value) throws IOException {
        setInt(_handle, name, value);
    }

    public void setLongValue(String name, long value) throws IOException {
        setLong(_handle, name, value);
    }

    public void setMultiStringValue(String name, String[] values) throws IOException {
        setMultiString(_handle, name, values);
    }

    public void setMultiStringValue(String name, Iterable<String> values) throws IOException {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        setMultiStringValue(name, list.toArray(new String[list.size()]));
    }

    /**
     * Deletes the value.
     *
     * @return true when the value was deleted
     * @throws NoSuchElementException when there is no such value
     */
    public boolean deleteValue(String name) throws IOException {
        return deleteValue(_handle, name);
    }

    /**
     * Writes the key's changes to disk (RegFlushKey).
     */
    public void flush() throws IOException {
        flushKey(_handle);
    }

    /**
     * Closes the key; later calls do nothing.
     */
    public void close() throws IOException {
        synchronized (this) {
            if (_closed) {
                return;
            }
            _closed = true;
        }
        closeKey(_handle);
    }

    /**
     * Replaces each %NAME% by the variable's value; names are matched without regard to case, as
     * Windows does.
     */
    static String expand(String text, Map<String, String> environment) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer(text.length() + 32);
        while (matcher.find()) {
            String value = null;
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(matcher.group(1))) {
                    value = entry.getValue();
                    break;
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");

    private static final int TYPE_SZ = 1;
    private static final int TYPE_EXPAND_SZ = 2;

    // --- natives (Win32API); handles are HKEYs as unsigned values ---

    private static native long openKey(long handle, String subkey, int samDesired) throws IOException;

    private static native long createKey(long handle, String subkey, boolean volatile_key, int samDesired) throws IOException;

    private static native String[] enumKeys(long handle) throws IOException;

    /** type: the expected type, REG_SZ or REG_EXPAND_SZ */
    private static native String queryString(long handle, String name, int type) throws IOException;

    private static native byte[] queryBinary(long handle, String name) throws IOException;

    private static native int queryInt(long handle, String name) throws IOException;

    private static native long queryLong(long handle, String name) throws IOException;

    private static native String[] queryMultiString(long handle, String name) throws IOException;

    private static native void setString(long handle, String name, String value, int type) throws IOException;

    private static native void setBinary(long handle, String name, byte[] value) throws IOException;

    private static native void setInt(long handle, String name, int value) throws IOException;

    private static native void setLong(long handle, String name, long value) throws IOException;

    private static native void setMultiString(long handle, String name, String[] values) throws IOException;

    private static native boolean deleteValue(long handle, String name) throws IOException;

    private static native void flushKey(long handle) throws IOException;

    private static native void closeKey(long handle) throws IOException;

    /**
     * The HKEY, as an unsigned value.
     */
    final long _handle;

    private boolean _closed = false;
}
