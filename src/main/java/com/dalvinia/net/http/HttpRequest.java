package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;

/**
 * An HTTP request.
 */
public class HttpRequest extends HttpMessage
{
    public HttpRequest(RequestLine request_line, HeaderSet headers, MessageBody body)
    {
        super(request_line, headers, body);
    }

    public RequestLine getRequestLine()
    {
        return (RequestLine) getStartLine();
    }

    /**
     * Returns the absolute URL of the request. A request line in origin form is completed with
     * the protocol (https when secure) and the Host header.
     */
    public String getFullURL(boolean secure)
    {
        RequestLine line = getRequestLine();
        String uri = line.getUri();
        if (line.isProxified())
            return uri;
        String host = getHeaders().getHeaderValueByID(HeaderID.HOST);
        if (host == null)
            host = "";
        StringBuilder url = new StringBuilder(uri.length() + host.length() + 8);
        url.append(secure ? HttpConstants.HTTPS_PROTOCOL : HttpConstants.HTTP_PROTOCOL);
        url.append(host.trim());
        if (!uri.startsWith("/"))
            url.append('/');
        url.append(uri);
        return url.toString();
    }

    /**
     * Returns the host name the request was recorded for: the host of an absolute request line,
     * else the host of the Host header.
     */
    public String getRecordedHostname()
    {
        String host = getRequestLine().getUrl().getHost();
        if (host == null)
            host = getHeaders().getHost();
        return host;
    }

    /**
     * Returns the cookies sent with the request (its Cookie headers).
     */
    public CookieJar getCookies()
    {
        CookieJar jar = new CookieJar();
        HeaderSet headers = getHeaders();
        int index = -1;
        while ((index = headers.findHeaderByID(HeaderID.COOKIE, index)) >= 0)
            jar.addRequestCookies(headers.getHeaderValue(index));
        return jar;
    }

    private static final long serialVersionUID = 1L;
}
