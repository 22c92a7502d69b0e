package com.dalvinia.net.http.filter;

import java.util.Arrays;

/**
 * Holds the output of the filters of a message while it is assembled, by segment and by index
 * of the target in its segment.
 */
public class FilterDataBuffer
{
    public FilterDataBuffer()
    {
    }

    public byte[] getData(int segment, int index)
    {
        byte[][] data = _data[segment];
        if (index >= data.length)
            return null;
        return data[index];
    }

    public void setData(int segment, int index, byte[] value)
    {
        if (index >= _data[segment].length)
            _data[segment] = Arrays.copyOf(_data[segment], Math.max(index + 1, _data[segment].length * 2));
        _data[segment][index] = value;
    }

    public void clear()
    {
        for (byte[][] segment : _data)
            Arrays.fill(segment, null);
    }

    private final byte[][][] _data = { new byte[4][], new byte[8][], new byte[4][] };
}
