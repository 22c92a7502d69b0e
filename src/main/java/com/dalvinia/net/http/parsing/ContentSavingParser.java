package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Keeps the body bytes as they are in a content buffer. Subclasses decode the bytes first.
 */
public class ContentSavingParser implements ContentParser
{
    public ContentSavingParser()
    {
    }

    @Override
    public void reset()
    {
        _content_buffer.clear();
        _raw_content_length = 0;
    }

    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException
    {
        int length = buffer.remaining();
        appendContent(_content_buffer, buffer);
        _raw_content_length += length;
    }

    @Override
    public void parseData(ByteBuffer buffer, boolean end_of_body) throws ParsingException
    {
        parseData(buffer);
    }

    @Override
    public ByteArrayBuffer peekContentBuffer()
    {
        return _content_buffer;
    }

    /**
     * Returns the content buffer and gives the parser a new one, so the content can outlive the
     * parser's reuse.
     */
    public ByteArrayBuffer takeContentBuffer()
    {
        ByteArrayBuffer content = _content_buffer;
        _content_buffer = new ByteArrayBuffer(INITIAL_CAPACITY);
        return content;
    }

    @Override
    public int getRawContentLength()
    {
        return _raw_content_length;
    }

    /**
     * Appends the remaining bytes of source to target and moves source to its limit.
     */
    static void appendContent(ByteArrayBuffer target, ByteBuffer source)
    {
        int length = source.remaining();
        if (length == 0)
            return;
        if (source.hasArray())
        {
            target.addBytes(source.array(), source.arrayOffset() + source.position(), length);
            source.position(source.limit());
        }
        else
        {
            byte[] copy = new byte[length];
            source.get(copy);
            target.addBytes(copy, 0, length);
        }
    }

    static final int INITIAL_CAPACITY = 4096;

    /** The decoded content. */
    protected ByteArrayBuffer _content_buffer = new ByteArrayBuffer(INITIAL_CAPACITY);

    private int _raw_content_length = 0;
}
