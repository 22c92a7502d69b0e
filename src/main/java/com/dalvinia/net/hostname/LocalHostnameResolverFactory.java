package com.dalvinia.net.hostname;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Resolves every host name through the operating system of this machine, without caching of its
 * own.
 */
public final class LocalHostnameResolverFactory extends BaseHostnameResolverFactory implements Serializable {
    public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory();

    private LocalHostnameResolverFactory() {
    }

    public HostnameResolver createResolver() {
        return SystemResolver.INSTANCE;
    }

    /**
     * Creates a factory that can be sent to the load engines: each engine resolves a host name once
     * for all of its users and refreshes it from time to time.
     */
    public static TransferableResolverFactory createTransferrableFactory() {
        return new TransferableResolverFactory();
    }

    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    private static final long serialVersionUID = 1L;
}
