package com.dalvinia.net.http;

/**
 * The offsets of one header inside the raw bytes of a header set: the whole header line
 * (without its line terminator), its name and its value (without surrounding white space).
 */
public final class HeaderMap
{
    public HeaderMap(int start, int length, int name_index, int name_length,
                     int value_index, int value_length, HeaderID id)
    {
        _start = start;
        _length = length;
        _name_index = name_index;
        _name_length = name_length;
        _value_index = value_index;
        _value_length = value_length;
        _id = id;
    }

    public int getStartIndex()
    {
        return _start;
    }

    public int getLength()
    {
        return _length;
    }

    public int getNameIndex()
    {
        return _name_index;
    }

    public int getNameLength()
    {
        return _name_length;
    }

    public int getValueIndex()
    {
        return _value_index;
    }

    public int getValueLength()
    {
        return _value_length;
    }

    public HeaderID getHeaderID()
    {
        return _id;
    }

    @Override
    public String toString()
    {
        return "HeaderMap[" + _id + " start=" + _start + " len=" + _length + " name=" + _name_index + '+'
            + _name_length + " value=" + _value_index + '+' + _value_length + ']';
    }

    private final int _start;
    private final int _length;
    private final int _name_index;
    private final int _name_length;
    private final int _value_index;
    private final int _value_length;
    private final HeaderID _id;
}
