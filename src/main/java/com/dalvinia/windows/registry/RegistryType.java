package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A type of registry value, with the Java type that holds it and how it is read and written.
 *
 * @param <T> the Java type of the values
 */
public abstract class RegistryType<T> implements Serializable {

    /** REG_SZ, held as a String */
    public static final RegistryType<String> TYPE_SZ = new RegistryType<String>(1) {
        public String read(RegistryKey key, String name) throws IOException {
            return key.getStringValue(name);
        }

        public void write(RegistryKey key, String name, String value) throws IOException {
            key.setStringValue(name, value);
        }

        private static final long serialVersionUID = 1L;
    };

    /** REG_DWORD, held as an Integer */
    public static final RegistryType<Integer> TYPE_DWORD = new RegistryType<Integer>(4) {
        public Integer read(RegistryKey key, String name) throws IOException {
            return Integer.valueOf(key.getIntValue(name));
        }

        public void write(RegistryKey key, String name, Integer value) throws IOException {
            key.setIntValue(name, value.intValue());
        }

        private static final long serialVersionUID = 1L;
    };

    private RegistryType(int code) {
        _code = code;
    }

    /**
     * @return the Windows type code (REG_SZ = 1, REG_DWORD = 4)
     */
    public int getCode() {
        return _code;
    }

    /**
     * @throws java.util.NoSuchElementException when the value is absent
     * @throws InvalidRegistryTypeException when the value has another type
     */
    public abstract T read(RegistryKey key, String name) throws IOException;

    public abstract void write(RegistryKey key, String name, T value) throws IOException;

    @Override
    public String toString() {
        return "0x" + Integer.toHexString(_code);
    }

    /**
     * Keeps the constants unique when read back from a stream.
     */
    protected Object readResolve() throws ObjectStreamException {
        switch (_code) {
        case 1:
            return TYPE_SZ;
        case 4:
            return TYPE_DWORD;
        default:
            throw new java.io.InvalidObjectException("unknown registry type " + _code);
        }
    }

    private final int _code;

    private static final long serialVersionUID = 1L;
}
