/*
 * Holds one header's name, value and HeaderID, either decoded in ISO-8859-1 from the byte ranges a
 * HeaderMap marks in a raw header set, or taken from given strings.
 */
package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * A single header: a name and a value.
 */
public final class Header implements Serializable
{
    /**
     * Creates the header described by map from the raw bytes of a header set.
     */
    public Header(byte[] data, HeaderMap map)
    {
        _name = new String(data, map.getNameIndex(), map.getNameLength(), HttpConstants.getDefaultHeaderCharset());
        _value = new String(data, map.getValueIndex(), map.getValueLength(), HttpConstants.getDefaultHeaderCharset());
        _id = map.getHeaderID();
    }

    public Header(String name, String value)
    {
        _name = name;
        _value = value;
        // The ID lookup ignores case and surrounding white space, and unknown names get CUSTOM.
        _id = HeaderID.getId(name);
    }

    public Header(HeaderID id, String value)
    {
        // Passing CUSTOM leaves the name null, so toString prints "null: value".
        _name = id.getName();
        _value = value;
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }

    public HeaderID getHeaderID()
    {
        return _id;
    }

    @Override
    public String toString()
    {
        return _name + ": " + _value;
    }

    private final String _name;
    private final String _value;
    private final HeaderID _id;

    private static final long serialVersionUID = 1L;
}
