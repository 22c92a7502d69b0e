package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * A body that ends when the connection closes (a response without length or chunking).
 */
public class BodyParserUntilClose extends BodyParser
{
    public BodyParserUntilClose()
    {
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws ParsingException
    {
        ByteBuffer content = buffer.duplicate();
        buffer.position(buffer.limit());
        deliverContent(content);
    }

    @Override
    protected boolean endsWithConnection()
    {
        return true;
    }
}
