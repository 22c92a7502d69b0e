package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;

/**
 * Parses HTTP/1.x requests, as received by a server or proxy, or to re-read a request written
 * by an assembler. A request has a body only when it is chunked or has a Content-Length.
 */
public class Http1xRequestParser extends Http1xParser
{
    public Http1xRequestParser()
    {
    }

    /**
     * Returns the request being parsed (complete once {@link #isComplete()}), or null before its
     * headers are read.
     */
    public HttpRequest peekRequest()
    {
        return (HttpRequest) peekMessage();
    }

    @Override
    protected StartLine createStartLine(byte[] data, int length) throws ParsingException
    {
        RequestLine line = new RequestLine(data, length);
        if (line.getUriLength() == 0)
            throw new ParsingException("invalid request line: " + line);
        return line;
    }

    @Override
    protected HttpMessage createMessage(StartLine start_line, HeaderSet headers)
    {
        return new HttpRequest((RequestLine) start_line, headers, null);
    }

    @Override
    protected BodyParser createBodyParser(HttpMessage message)
    {
        HeaderSet headers = message.getHeaders();
        if (BodyParser.isChunked(headers))
            return getChunkedParser();
        long length = BodyParser.getContentLength(headers);
        if (length > 0)
        {
            BodyParserFixed parser = getFixedParser();
            parser.setLength(length);
            return parser;
        }
        if (length == 0)
        {
            BodyParserFixed parser = getFixedParser();
            parser.setLength(0);
            return parser;
        }
        return null;
    }
}
