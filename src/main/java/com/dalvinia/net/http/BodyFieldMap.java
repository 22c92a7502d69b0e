/*
 * Scans form-encoded body bytes once in parse and records, for each non-empty field between '&'
 * separators, four offsets into the caller's byte array: name index, name length, value index and
 * value length. The getters read these back by field position, so the same array is needed to turn
 * them into text.
 */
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
            // Empty segments, as in "a=1&&b", add no field, and a field without '=' gets a
            // zero-length value placed at its end, so "a=1&b" gives {0,1,2,1} and {4,1,5,0}.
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

    private final List<int[]> _fields = new ArrayList<int[]>();
}
