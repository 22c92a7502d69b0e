package com.dalvinia.windows.registry;

/**
 * A registry value that is (to be) absent: restoring it deletes the value.
 *
 * @param <T> the Java type the value would have
 */
public class MissingParameterValue<T> extends CachedParameterValue<T> {

    public MissingParameterValue(RegistryReference ref, String name) {
        super(ref, name, null, null);
    }

    private static final long serialVersionUID = 1L;
}
