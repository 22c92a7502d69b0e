package com.dalvinia.windows.registry;

import java.io.IOException;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * A registry value captured before it is changed, which can be written back later. A value that
 * was absent is captured as absent, and restoring it deletes the value. Two captures are equal
 * when they are of the same value (key reference and name).
 *
 * @param <T> the Java type of the value
 */
public class CachedParameterValue<T> implements Serializable {

    /**
     * Reads the value from the open key.
     *
     * @param ref a reference to the key, used to reopen it for {@link #restoreValue()}
     * @param key the open key
     * @param name the value name
     * @param type the value's type
     * @throws InvalidRegistryTypeException when the value has another type
     */
    public static <T> CachedParameterValue<T> captureValue(RegistryReference ref, RegistryKey key, String name,
                                                           RegistryType<T> type) throws IOException {
        try {
            return new CachedParameterValue<T>(ref, name, type, type.read(key, name));
        } catch (NoSuchElementException nsee) {
            return new MissingParameterValue<T>(ref, name);
        }
    }

    protected CachedParameterValue(RegistryReference ref, String name, RegistryType<T> type, T value) {
        if (ref == null || name == null) {
            throw new NullPointerException();
        }
        _reference = ref;
        _name = name;
        _type = type;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    /**
     * @return the captured value, or null when it was absent
     */
    public T getValue() {
        return _value;
    }

    /**
     * Writes the captured value back, or deletes the value when it was absent.
     */
    public void restoreValue() throws IOException {
        // 2: KEY_SET_VALUE
        RegistryKey key = _reference.openKey(2);
        try {
            if (_value == null) {
                try {
                    key.deleteValue(_name);
                } catch (NoSuchElementException nsee) {
                    // already absent
                }
            } else {
                _type.write(key, _name, _value);
            }
        } finally {
            key.close();
        }
    }

    @Override
    public int hashCode() {
        return _reference.hashCode() ^ _name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CachedParameterValue)) {
            return false;
        }
        CachedParameterValue<?> that = (CachedParameterValue<?>) o;
        return _reference.equals(that._reference) && _name.equals(that._name);
    }

    @Override
    public String toString() {
        return _name + "=" + (_value == null ? "(absent)" : _value);
    }

    private final RegistryReference _reference;
    private final String _name;
    private final RegistryType<T> _type;
    private final T _value;

    private static final long serialVersionUID = 1L;
}
