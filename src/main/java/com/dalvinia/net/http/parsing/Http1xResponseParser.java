package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;

/**
 * Parses HTTP/1.x responses. The request being answered decides whether a body follows (none for
 * HEAD, nor for a successful CONNECT).
 */
public class Http1xResponseParser extends Http1xParser
{
    public Http1xResponseParser()
    {
    }

    /**
     * Sets the request that the next response answers.
     */
    public void setRequestContext(HttpRequest request)
    {
        _request = request;
    }

    /**
     * Returns the response being parsed (complete once {@link #isComplete()}), or null before its
     * headers are read.
     */
    public HttpResponse peekResponse()
    {
        return (HttpResponse) peekMessage();
    }

    /**
     * Returns a copy of the last response parsed (possibly incomplete), or null.
     */
    public HttpResponse getResponseCopy()
    {
        return HttpResponseFactory.cloneResponse(peekResponse());
    }

    @Override
    protected StartLine createStartLine(byte[] data, int length) throws ParsingException
    {
        StatusLine line = new StatusLine(data, length);
        if (line.getStatusCode() < 0 || !line.getVersion().startsWith("HTTP/"))
            throw new ParsingException("invalid status line: " + line);
        return line;
    }

    @Override
    protected HttpMessage createMessage(StartLine start_line, HeaderSet headers)
    {
        return new HttpResponse((StatusLine) start_line, headers, null);
    }

    /**
     * 1xx responses other than 101 (Switching Protocols) come before the final response.
     */
    @Override
    protected boolean isInterim(HttpMessage message)
    {
        int status = ((HttpResponse) message).getStatusLine().getStatusCode();
        return status >= 100 && status < 200 && status != 101;
    }

    @Override
    protected BodyParser createBodyParser(HttpMessage message)
    {
        HttpResponse response = (HttpResponse) message;
        int status = response.getStatusLine().getStatusCode();
        if ((status >= 100 && status < 200) || status == 204 || status == 304)
            return null;
        if (_request != null)
        {
            HttpRequestMethod method = _request.getRequestLine().getMethod();
            if (method == HttpRequestMethod.HEAD)
                return null;
            if (method == HttpRequestMethod.CONNECT && status >= 200 && status < 300)
                return null;
        }
        HeaderSet headers = response.getHeaders();
        if (BodyParser.isChunked(headers))
            return getChunkedParser();
        long length = BodyParser.getContentLength(headers);
        if (length >= 0)
        {
            BodyParserFixed parser = getFixedParser();
            parser.setLength(length);
            return parser;
        }
        return getUntilCloseParser();
    }

    private HttpRequest _request;
}
