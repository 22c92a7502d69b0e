package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * A resolver factory sent with the test configuration to each engine. All resolvers of one
 * factory share one cache: a host name is resolved once and refreshed when its entry is older
 * than the refresh interval. When a refresh fails, the addresses resolved before stay in use and
 * the listeners are warned.
 */
public class TransferableResolverFactory extends BaseHostnameResolverFactory implements Serializable {
    public TransferableResolverFactory() {
        this(DEFAULT_REFRESH_INTERVAL_MS);
    }

    /**
     * @param refresh_interval_ms age (ms) after which an entry is resolved again
     */
    public TransferableResolverFactory(long refresh_interval_ms) {
        _refresh_interval_ms = refresh_interval_ms;
    }

    public HostnameResolver createResolver() {
        return _resolver;
    }

    /**
     * Forgets every cached host name.
     */
    public void clear() {
        synchronized (_cache) {
            _cache.clear();
        }
    }

    InetAddress[] resolve(String hostname) throws UnknownHostException {
        String key = hostname.toLowerCase();
        long now = System.currentTimeMillis();
        CacheEntry entry;
        synchronized (_cache) {
            entry = _cache.get(key);
        }
        if (entry != null && now - entry._resolved_at < _refresh_interval_ms)
            return entry._addresses.clone();

        InetAddress[] addresses;
        try {
            addresses = SystemResolver.INSTANCE.resolve(hostname);
        } catch (UnknownHostException uhe) {
            if (entry == null)
                throw uhe;
            // keep using what was resolved before; try again after another interval
            synchronized (_cache) {
                _cache.put(key, new CacheEntry(entry._addresses, now));
            }
            if (_debug)
                Debug.log.out("TransferableResolverFactory - refresh of " + hostname + " failed", uhe);
            fireCacheRefreshFailureWarning(hostname, new RefreshDeniedException(hostname, uhe));
            return entry._addresses.clone();
        }
        synchronized (_cache) {
            _cache.put(key, new CacheEntry(addresses.clone(), now));
        }
        return addresses;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _cache = new HashMap<String, CacheEntry>();
        _resolver = new SharedResolver();
    }

    private static final class CacheEntry {
        CacheEntry(InetAddress[] addresses, long resolved_at) {
            _addresses = addresses;
            _resolved_at = resolved_at;
        }

        final InetAddress[] _addresses;
        final long _resolved_at;
    }

    private final class SharedResolver implements HostnameResolver {
        public InetAddress[] resolve(String hostname) throws UnknownHostException {
            return TransferableResolverFactory.this.resolve(hostname);
        }
    }

    private final long _refresh_interval_ms;
    private transient Map<String, CacheEntry> _cache = new HashMap<String, CacheEntry>();
    private transient HostnameResolver _resolver = new SharedResolver();

    /** Five minutes. */
    public static final long DEFAULT_REFRESH_INTERVAL_MS = 5L * 60L * 1000L;
    public static boolean _debug = com.aldelix.util.DebugProperties.getDebugState("TransferableResolverFactory.progress");

    private static final long serialVersionUID = 1L;
}
