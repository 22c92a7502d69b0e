package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form-encoded body ("name=value&name=value"), as offsets into the body bytes.
 */
public final class BodyFieldMap
{
    private BodyFieldMap()
    {
    }

    /**
     * Splits the first length bytes of a form-encoded body into fields.
     */
    public static BodyFieldMap parse(byte[] body, int length)
    {
        BodyFieldMap map = new BodyFieldMap();
        int start = 0;
        while (start < length)
        {
            int end = start;
            while (end < length && body[end] != '&')
                end++;
            int eq = start;
            while (eq < end && body[eq] != '=')
                eq++;
            if (end > start)
            {
                if (eq < end)
                    map._fields.add(new int[] { start, eq - start, eq + 1, end - eq - 1 });
                else
                    map._fields.add(new int[] { start, end - start, end, 0 });
            }
            start = end + 1;
        }
        return map;
    }

    public int getNumberFields()
    {
        return _fields.size();
    }

    public int getNameIndex(int field)
    {
        return _fields.get(field)[0];
    }

    public int getNameLength(int field)
    {
        return _fields.get(field)[1];
    }

    public int getValueIndex(int field)
    {
        return _fields.get(field)[2];
    }

    public int getValueLength(int field)
    {
        return _fields.get(field)[3];
    }

    /**
     * Returns the index of the first field with the given (encoded) name, or -1.
     */
    public int findField(byte[] body, byte[] name)
    {
        for (int i = 0; i < _fields.size(); i++)
        {
            int[] f = _fields.get(i);
            if (f[1] == name.length && java.util.Arrays.equals(body, f[0], f[0] + f[1], name, 0, name.length))
                return i;
        }
        return -1;
    }

    private final List<int[]> _fields = new ArrayList<int[]>();
}
