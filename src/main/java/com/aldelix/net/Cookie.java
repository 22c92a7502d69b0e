package com.aldelix.net;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP cookie: its name and value and, for a cookie set by a server, the domain and path it
 * applies to, whether it is sent only over secure connections and when it expires. Names, values,
 * domains and paths are kept as bytes, as they appear in the headers. A cookie taken from a Cookie
 * request header has no domain or path.
 */
public class Cookie implements Serializable {
    public Cookie(byte[] name, byte[] value) {
        this(name, value, null, null, false);
    }

    public Cookie(byte[] name, byte[] value, byte[] domain, byte[] path, boolean secure) {
        _name = name;
        _value = value;
        _domain = domain;
        _path = path;
        _secure = secure;
    }

    public Cookie(String name, String value) {
        this(bytes(name), bytes(value));
    }

    public byte[] getName() {
        return _name;
    }

    public String getNameString() {
        return string(_name);
    }

    public byte[] getValue() {
        return _value;
    }

    public String getValueString() {
        return string(_value);
    }

    public void setValue(byte[] value) {
        _value = value;
    }

    /**
     * @return the domain the cookie applies to (without a leading dot), or null if not known
     */
    public byte[] getDomain() {
        return _domain;
    }

    public String getDomainString() {
        return string(_domain);
    }

    /**
     * @return the path the cookie applies to, or null if not known
     */
    public byte[] getPath() {
        return _path;
    }

    public String getPathString() {
        return string(_path);
    }

    public void setPath(byte[] path) {
        _path = path;
    }

    public boolean isSecure() {
        return _secure;
    }

    public void setSecure(boolean secure) {
        _secure = secure;
    }

    public boolean isHttpOnly() {
        return _http_only;
    }

    public void setHttpOnly(boolean http_only) {
        _http_only = http_only;
    }

    /**
     * @return true if the cookie is sent only to the host that set it (no Domain attribute)
     */
    public boolean isHostOnly() {
        return _host_only;
    }

    public void setHostOnly(boolean host_only) {
        _host_only = host_only;
    }

    /**
     * @return the expiry time (ms since the epoch), or -1 for a session cookie
     */
    public long getExpires() {
        return _expires;
    }

    public void setExpires(long expires) {
        _expires = expires;
    }

    public boolean isExpired(long now) {
        return _expires >= 0 && _expires <= now;
    }

    /**
     * @return "name=value"
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        builder.append(getNameString()).append('=');
        if (_value != null)
            builder.append(getValueString());
        if (_domain != null)
            builder.append("; domain=").append(getDomainString());
        if (_path != null)
            builder.append("; path=").append(getPathString());
        if (_secure)
            builder.append("; secure");
        return builder.toString();
    }

    static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String string(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    private final byte[] _name;
    private byte[] _value;
    private byte[] _domain;
    private byte[] _path;
    private boolean _secure;
    private boolean _http_only;
    private boolean _host_only;
    private long _expires = -1;

    private static final long serialVersionUID = 1L;
}
