/*
 * Drops one whole header line from the request. findTarget marks the first header with the given
 * ID together with its line terminator, and resolveFilter supplies empty bytes, so that region is
 * sent as nothing. Because FilterMap drops targets that start inside an earlier one, a value
 * filter on the same header is left out once this target is kept.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;

/**
 * Leaves a header out of the request (its whole line).
 */
public class RemoveHeaderFilter extends HttpFilter
{
    public RemoveHeaderFilter(HeaderID id, int priority)
    {
        super(SEGMENT_HEADERS, priority);
        _header_id = id;
    }

    public HeaderID getHeaderID()
    {
        return _header_id;
    }

    @Override
    public FilterTarget findTarget(HttpMessage message)
    {
        HeaderSet headers = message.getHeaders();
        int index = headers.findHeaderByID(_header_id);
        if (index < 0)
            return null;
        int start = headers.getMap().getHeaderStartIndex(index);
        int end = start + headers.getMap().getHeaderLength(index);
        // include the line terminator
        byte[] data = headers.peekBytes();
        int length = headers.getLength();
        // Extends the region past the header's own bytes up to and including the next '\n'.
        // Example: start 10, length 9, '\r' at 19 and '\n' at 20 gives end 21, so 11 bytes are
        // removed; with no '\n' before the end of the headers, the region stops at their length.
        while (end < length && data[end] != '\n')
            end++;
        if (end < length)
            end++;
        return new FilterTarget(this, start, end - start);
    }

    @Override
    public byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext context, FilterMap map,
                                FilterDataBuffer buffer, FilterTarget target)
    {
        return ByteArrayUtils.EMPTY_DATA;
    }

    @Override
    public String toString()
    {
        return "RemoveHeaderFilter[" + _header_id + ']';
    }

    private final HeaderID _header_id;

    private static final long serialVersionUID = 1L;
}
