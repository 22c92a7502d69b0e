package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Takes in the bytes of a body (after any chunking is removed) and decodes or keeps them.
 */
public interface ContentParser
{
    /**
     * Makes the parser ready for another body.
     */
    void reset();

    /**
     * Consumes the remaining bytes of buffer.
     */
    void parseData(ByteBuffer buffer) throws ParsingException;

    /**
     * Consumes the remaining bytes of buffer; end_of_body tells that no more bytes follow.
     */
    void parseData(ByteBuffer buffer, boolean end_of_body) throws ParsingException;

    /**
     * Returns the buffer that receives the content, or null if the content is not kept.
     */
    ByteArrayBuffer peekContentBuffer();

    /**
     * Returns the number of body bytes consumed (before decoding).
     */
    int getRawContentLength();
}
