/*
 * Rewrites the Host header value of a request recorded through a proxy to the host and port of its
 * absolute target URL. findTarget yields a target only for proxied request lines that carry a Host
 * header. resolveFilter supplies the replacement bytes. Responses and direct requests are left
 * untouched.
 */
package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

/**
 * Sets the Host header of a request recorded through a proxy to the host of its absolute request
 * target, so that it matches the request sent directly to the server.
 */
public class DeProxyifyHostHeaderFilter extends HttpFilter
{
    public DeProxyifyHostHeaderFilter(int priority)
    {
        // The filter works in the header segment, at the priority given by the caller.
        super(SEGMENT_HEADERS, priority);
    }

    @Override
    public FilterTarget findTarget(HttpMessage message)
    {
        if (!(message.getStartLine() instanceof RequestLine))
            return null;
        RequestLine line = (RequestLine) message.getStartLine();
        if (!line.isProxified())
            return null;
        HeaderSet headers = message.getHeaders();
        int index = headers.findHeaderByID(HeaderID.HOST);
        // A request without a Host header gets no target, and no header is added.
        if (index < 0)
            return null;
        // The target covers only the header value, so the name and colon stay as recorded.
        return new FilterTarget(this, headers.getHeaderValueStart(index), headers.getHeaderValueLength(index));
    }

    @Override
    public byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext context, FilterMap map,
                                FilterDataBuffer buffer, FilterTarget target)
    {
        HttpUrl url = ((RequestLine) message.getStartLine()).getUrl();
        String host_port = url.getHostPort();
        // When the URL gives no host and port, the existing Host value is written back unchanged.
        if (host_port == null)
            host_port = message.getHeaders().getHeaderValueByID(HeaderID.HOST);
        return host_port.getBytes(HttpConstants.getDefaultHeaderCharset());
    }

    private static final long serialVersionUID = 1L;
}
