package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the addresses of each host name once resolved, as a browser does for the length of a
 * session, so repeated connections to the same host try the same addresses in the same order.
 * An address that failed can be moved to the end of the list ({@link #demoteAddress}).
 */
public class CachingResolver implements HostnameResolver {
    public CachingResolver(HostnameResolver source) {
        _source = source;
    }

    public InetAddress[] resolve(String hostname) throws UnknownHostException {
        String key = hostname.toLowerCase();
        synchronized (_cache) {
            InetAddress[] cached = _cache.get(key);
            if (cached != null)
                return cached.clone();
        }
        InetAddress[] resolved = _source.resolve(hostname);
        synchronized (_cache) {
            InetAddress[] cached = _cache.get(key);
            if (cached != null)
                return cached.clone();
            _cache.put(key, resolved.clone());
        }
        return resolved;
    }

    /**
     * Forgets every resolved host name, so the next connections resolve again.
     */
    public void reset() {
        synchronized (_cache) {
            _cache.clear();
        }
    }

    /**
     * Moves an address of a host to the end of its cached list, so it is tried last.
     *
     * @return true if the order changed
     */
    public boolean demoteAddress(String hostname, InetAddress address) {
        synchronized (_cache) {
            InetAddress[] cached = _cache.get(hostname.toLowerCase());
            if (cached == null || cached.length < 2)
                return false;
            int idx = Arrays.asList(cached).indexOf(address);
            if (idx < 0 || idx == cached.length - 1)
                return false;
            InetAddress[] reordered = new InetAddress[cached.length];
            int out = 0;
            for (int i = 0; i < cached.length; i++) {
                if (i != idx)
                    reordered[out++] = cached[i];
            }
            reordered[out] = address;
            _cache.put(hostname.toLowerCase(), reordered);
            return true;
        }
    }

    private final HostnameResolver _source;
    private final Map<String, InetAddress[]> _cache = new HashMap<String, InetAddress[]>();
}
