package com.dalvinia.net.hostname;

import java.io.Serializable;

/**
 * Gives each virtual user its own {@link CachingResolver}, which the user clears when it repeats
 * its testcase, as a new browser session would.
 */
public class PerVuCachingResolverFactory extends BaseHostnameResolverFactory implements Serializable {
    public PerVuCachingResolverFactory() {
    }

    public HostnameResolver createResolver() {
        return new CachingResolver(SystemResolver.INSTANCE);
    }

    private static final long serialVersionUID = 1L;
}
