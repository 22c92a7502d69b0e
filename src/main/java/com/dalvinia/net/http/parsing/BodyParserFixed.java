package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * A body of known length (Content-Length, or none at all).
 */
public class BodyParserFixed extends BodyParser
{
    public BodyParserFixed()
    {
    }

    /**
     * Sets the length of the next body; a body of length 0 is complete at once.
     */
    public void setLength(long length)
    {
        _remaining = length;
        _complete = (length <= 0);
    }

    @Override
    public void reset()
    {
        super.reset();
        _remaining = 0;
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws ParsingException
    {
        int n = (int) Math.min(buffer.remaining(), _remaining);
        if (n > 0)
        {
            ByteBuffer content = buffer.duplicate();
            content.limit(content.position() + n);
            buffer.position(buffer.position() + n);
            deliverContent(content);
            _remaining -= n;
        }
        if (_remaining <= 0)
            _complete = true;
    }

    private long _remaining = 0;
}
