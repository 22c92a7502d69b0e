package com.dalvinia.net.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Identifies the well-known HTTP headers. Every header whose name is not listed here is a
 * {@link #CUSTOM} header. The string form of a constant is the canonical header name.
 */
public enum HeaderID
{
    ACCEPT("Accept"),
    ACCEPT_CHARSET("Accept-Charset"),
    ACCEPT_ENCODING("Accept-Encoding"),
    ACCEPT_LANGUAGE("Accept-Language"),
    ACCEPT_RANGES("Accept-Ranges"),
    AGE("Age"),
    ALLOW("Allow"),
    AUTHORIZATION("Authorization"),
    CACHE_CONTROL("Cache-Control"),
    CONNECTION("Connection"),
    CONTENT_DISPOSITION("Content-Disposition"),
    CONTENT_ENCODING("Content-Encoding"),
    CONTENT_LANGUAGE("Content-Language"),
    CONTENT_LENGTH("Content-Length"),
    CONTENT_LOCATION("Content-Location"),
    CONTENT_RANGE("Content-Range"),
    CONTENT_TYPE("Content-Type"),
    COOKIE("Cookie"),
    DATE("Date"),
    ETAG("ETag"),
    EXPECT("Expect"),
    EXPIRES("Expires"),
    FROM("From"),
    HOST("Host"),
    IF_MATCH("If-Match"),
    IF_MODIFIED_SINCE("If-Modified-Since"),
    IF_NONE_MATCH("If-None-Match"),
    IF_RANGE("If-Range"),
    IF_UNMODIFIED_SINCE("If-Unmodified-Since"),
    KEEP_ALIVE("Keep-Alive"),
    LAST_MODIFIED("Last-Modified"),
    LOCATION("Location"),
    MAX_FORWARDS("Max-Forwards"),
    ORIGIN("Origin"),
    PRAGMA("Pragma"),
    PROXY_AUTHENTICATE("Proxy-Authenticate"),
    PROXY_AUTHORIZATION("Proxy-Authorization"),
    PROXY_CONNECTION("Proxy-Connection"),
    RANGE("Range"),
    REFERER("Referer"),
    REFRESH("Refresh"),
    RETRY_AFTER("Retry-After"),
    SERVER("Server"),
    SET_COOKIE("Set-Cookie"),
    SET_COOKIE2("Set-Cookie2"),
    TE("TE"),
    TRAILER("Trailer"),
    TRANSFER_ENCODING("Transfer-Encoding"),
    UPGRADE("Upgrade"),
    USER_AGENT("User-Agent"),
    VARY("Vary"),
    VIA("Via"),
    WARNING("Warning"),
    WWW_AUTHENTICATE("WWW-Authenticate"),
    /** Any header that is not one of the known headers. */
    CUSTOM(null);

    HeaderID(String name)
    {
        _name = name;
        _bytes = (name == null) ? null : name.getBytes(HttpConstants.getDefaultHeaderCharset());
    }

    /**
     * Returns the canonical name of the header, or null for {@link #CUSTOM}.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns the canonical name as bytes, or null for {@link #CUSTOM}.
     */
    public byte[] getBytes()
    {
        return _bytes;
    }

    /**
     * Tests whether the given header name (any case) names this header. CUSTOM matches nothing.
     */
    public boolean isMatch(String header_name)
    {
        if (_name == null || header_name == null)
            return false;
        return _name.equalsIgnoreCase(header_name.trim());
    }

    /**
     * Returns the ID for a header name, ignoring case and surrounding white space; unknown names
     * give {@link #CUSTOM}.
     */
    public static HeaderID getId(String header_name)
    {
        if (header_name == null)
            return CUSTOM;
        HeaderID id = BY_NAME.get(header_name.trim().toLowerCase(Locale.ENGLISH));
        return (id == null) ? CUSTOM : id;
    }

    /**
     * Returns the ID for the header name held in data[offset..offset+length), ignoring case.
     */
    public static HeaderID getId(byte[] data, int offset, int length)
    {
        // Header names are ASCII tokens, so a byte-wise lower-casing is enough.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
        {
            int c = data[offset + i] & 0xff;
            if (c >= 'A' && c <= 'Z')
                c += 'a' - 'A';
            chars[i] = (char) c;
        }
        HeaderID id = BY_NAME.get(new String(chars));
        return (id == null) ? CUSTOM : id;
    }

    @Override
    public String toString()
    {
        return (_name == null) ? "Custom" : _name;
    }

    private final String _name;
    private final byte[] _bytes;

    private static final Map<String, HeaderID> BY_NAME = new HashMap<String, HeaderID>();
    static
    {
        for (HeaderID id : values())
        {
            if (id._name != null)
                BY_NAME.put(id._name.toLowerCase(Locale.ENGLISH), id);
        }
    }
}
