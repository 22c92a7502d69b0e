package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Creates requests.
 */
public final class HttpRequestFactory
{
    private HttpRequestFactory()
    {
    }

    /**
     * Parses the bytes of a whole request (start line, headers and body as written on the wire).
     * The body keeps its raw bytes.
     */
    public static HttpRequest createFromRawBytes(ByteArrayBuffer data) throws ParsingException
    {
        return createFromRawBytes(data.peekByteArray(), 0, data.getDataLength());
    }

    public static HttpRequest createFromRawBytes(byte[] data, int offset, int length) throws ParsingException
    {
        Http1xRequestParser parser = new Http1xRequestParser();
        parser.setPreserveRawContent(true);
        parser.parseData(ByteBuffer.wrap(data, offset, length));
        if (!parser.isComplete())
        {
            if (!parser.isHeaderComplete())
                throw new ParsingException("incomplete request");
            parser.finish();
        }
        return parser.peekRequest();
    }
}
