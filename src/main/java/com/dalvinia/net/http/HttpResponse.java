package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;

/**
 * An HTTP response.
 */
public class HttpResponse extends HttpMessage
{
    public HttpResponse(StatusLine status_line, HeaderSet headers, MessageBody body)
    {
        super(status_line, headers, body);
    }

    public StatusLine getStatusLine()
    {
        return (StatusLine) getStartLine();
    }

    /**
     * Returns the cookies set by the response (its Set-Cookie headers), without a request URL, so
     * they carry only the attributes the server gave.
     */
    public CookieJar getCookies()
    {
        return getCookies(null);
    }

    /**
     * Returns the cookies set by the response for a request to request_url.
     */
    public CookieJar getCookies(HttpUrl request_url)
    {
        CookieJar jar = new CookieJar();
        HeaderSet headers = getHeaders();
        int index = -1;
        while ((index = headers.findHeaderByID(HeaderID.SET_COOKIE, index)) >= 0)
            jar.setCookie(headers.getHeaderValue(index), request_url);
        return jar;
    }

    private static final long serialVersionUID = 1L;
}
