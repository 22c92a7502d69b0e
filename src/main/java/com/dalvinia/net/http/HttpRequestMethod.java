package com.dalvinia.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An HTTP request method. The standard methods are unique instances, so they can be compared by
 * identity; any other token gets its own instance.
 */
public final class HttpRequestMethod implements Serializable
{
    private HttpRequestMethod(String name)
    {
        _name = name;
    }

    public static final HttpRequestMethod GET = register("GET");
    public static final HttpRequestMethod HEAD = register("HEAD");
    public static final HttpRequestMethod POST = register("POST");
    public static final HttpRequestMethod PUT = register("PUT");
    public static final HttpRequestMethod DELETE = register("DELETE");
    public static final HttpRequestMethod OPTIONS = register("OPTIONS");
    public static final HttpRequestMethod TRACE = register("TRACE");
    public static final HttpRequestMethod CONNECT = register("CONNECT");
    public static final HttpRequestMethod PATCH = register("PATCH");

    private static HttpRequestMethod register(String name)
    {
        HttpRequestMethod method = new HttpRequestMethod(name);
        if (KNOWN == null)
            KNOWN = new LinkedHashMap<String, HttpRequestMethod>();
        KNOWN.put(name, method);
        return method;
    }

    /**
     * Returns the method with the given name. Standard methods are matched ignoring case and
     * return the shared instance.
     */
    public static HttpRequestMethod forName(String name)
    {
        HttpRequestMethod method = KNOWN.get(name.toUpperCase(Locale.ENGLISH));
        if (method != null)
            return method;
        return new HttpRequestMethod(name);
    }

    public String getName()
    {
        return _name;
    }

    public byte[] getBytes()
    {
        return _name.getBytes(HttpConstants.getDefaultHeaderCharset());
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof HttpRequestMethod) && ((HttpRequestMethod) o)._name.equals(_name);
    }

    @Override
    public int hashCode()
    {
        return _name.hashCode();
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /** Keeps the standard methods unique across serialization. */
    private Object readResolve() throws ObjectStreamException
    {
        HttpRequestMethod method = KNOWN.get(_name);
        return (method != null) ? method : this;
    }

    private final String _name;
    private static Map<String, HttpRequestMethod> KNOWN;

    private static final long serialVersionUID = 1L;
}
