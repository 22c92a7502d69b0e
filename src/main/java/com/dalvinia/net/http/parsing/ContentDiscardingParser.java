package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Counts the body bytes and drops them, for responses whose content nobody looks at.
 */
public class ContentDiscardingParser implements ContentParser
{
    public ContentDiscardingParser()
    {
    }

    @Override
    public void reset()
    {
        _raw_content_length = 0;
    }

    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException
    {
        _raw_content_length += buffer.remaining();
        buffer.position(buffer.limit());
    }

    @Override
    public void parseData(ByteBuffer buffer, boolean end_of_body) throws ParsingException
    {
        parseData(buffer);
    }

    /**
     * Returns null: no content is kept.
     */
    @Override
    public ByteArrayBuffer peekContentBuffer()
    {
        return null;
    }

    @Override
    public int getRawContentLength()
    {
        return _raw_content_length;
    }

    private int _raw_content_length = 0;
}
