/*
 * Keeps the listeners of a hostname resolver factory in a lazily created copy-on-write list,
 * adding each listener at most once, and tells each of them about cache refresh failures.
 */
package com.dalvinia.net.hostname;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a {@link HostnameResolverFactory}. The listener list is not serialized;
 * a factory sent to another process starts without listeners.
 */
public abstract class BaseHostnameResolverFactory implements HostnameResolverFactory {
    public void addListener(HostnameResolverListener listener) {
        getListeners().addIfAbsent(listener);
    }

    public void removeListener(HostnameResolverListener listener) {
        getListeners().remove(listener);
    }

    protected void fireCacheRefreshFailureWarning(String hostname, Exception exception) {
        // Iterating a snapshot lets listeners be added or removed during delivery, and catching
        // each RuntimeException lets the remaining listeners still be told.
        for (HostnameResolverListener listener : getListeners()) {
            try {
                listener.cacheRefreshFailureWarning(hostname, exception);
            } catch (RuntimeException re) {
                com.aldelix.util.Debug.log.out("HostnameResolverFactory - listener failed", re);
            }
        }
    }

    private synchronized CopyOnWriteArrayList<HostnameResolverListener> getListeners() {
        // The field is transient, so it is null after deserialization as well as at first use;
        // synchronizing stops two threads from creating separate lists.
        if (_listeners == null)
            _listeners = new CopyOnWriteArrayList<HostnameResolverListener>();
        return _listeners;
    }

    private transient CopyOnWriteArrayList<HostnameResolverListener> _listeners;
}
