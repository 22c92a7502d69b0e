/*
 * Keeps the HeaderMap offsets of each header of one header set in order of addition. The
 * index-based getters forward to the map at that position, so index 0 is the first header added,
 * and an index outside 0 to getNumberHeaders()-1 throws IndexOutOfBoundsException from the list.
 */
package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed layout of a header set: one {@link HeaderMap} per header, in order of appearance.
 */
public final class HeaderSetMap
{
    public HeaderSetMap()
    {
        // The capacity of 16 only sizes the list up front, and more headers still fit.
        _maps = new ArrayList<HeaderMap>(16);
    }

    public void addHeader(HeaderMap map)
    {
        _maps.add(map);
    }

    public int getNumberHeaders()
    {
        return _maps.size();
    }

    public HeaderMap getMap(int index)
    {
        return _maps.get(index);
    }

    public int getHeaderStartIndex(int index)
    {
        return _maps.get(index).getStartIndex();
    }

    public int getHeaderLength(int index)
    {
        return _maps.get(index).getLength();
    }

    public int getHeaderNameIndex(int index)
    {
        return _maps.get(index).getNameIndex();
    }

    public int getHeaderNameLength(int index)
    {
        return _maps.get(index).getNameLength();
    }

    public int getHeaderValueIndex(int index)
    {
        return _maps.get(index).getValueIndex();
    }

    public int getHeaderValueLength(int index)
    {
        return _maps.get(index).getValueLength();
    }

    public HeaderID getHeaderID(int index)
    {
        return _maps.get(index).getHeaderID();
    }

    private final List<HeaderMap> _maps;
}
