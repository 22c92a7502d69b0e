package com.dalvinia.net.http.filter;

/**
 * The region of one segment of a message that a filter replaces with its output.
 */
public final class FilterTarget
{
    public FilterTarget(HttpFilter filter, int offset, int length)
    {
        _filter = filter;
        _offset = offset;
        _length = length;
    }

    @Override
    public String toString()
    {
        return "FilterTarget[" + _filter + " @" + _offset + '+' + _length + ']';
    }

    /** The filter that produces the replacement. */
    public final HttpFilter _filter;
    /** Offset of the region in its segment. */
    public final int _offset;
    /** Length of the region replaced. */
    public final int _length;
}
