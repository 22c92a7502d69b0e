/*
 * Rewrites the request target of a proxied request in origin form, replacing the absolute URL with
 * the URL's file part. Responses and requests that are not proxied yield no target.
 */
package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

/**
 * Writes an absolute request target ("http://host/path", as recorded through a proxy) in the
 * origin form used for requests sent directly to the server ("/path").
 */
public class DeProxyifyStartLineFilter extends HttpFilter
{
    public DeProxyifyStartLineFilter(int priority)
    {
        // The filter works in the start-line segment.
        super(SEGMENT_START_LINE, priority);
    }

    @Override
    public FilterTarget findTarget(HttpMessage message)
    {
        if (!(message.getStartLine() instanceof RequestLine))
            return null;
        RequestLine line = (RequestLine) message.getStartLine();
        if (!line.isProxified())
            return null;
        // The target spans only the URI bytes, so the method and version are kept.
        return new FilterTarget(this, line.getUriIndex(), line.getUriLength());
    }

    @Override
    public byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext context, FilterMap map,
                                FilterDataBuffer buffer, FilterTarget target)
    {
        RequestLine line = (RequestLine) message.getStartLine();
        // The file part of the URL is encoded with the default header charset.
        return line.getUrl().getFile().getBytes(HttpConstants.getDefaultHeaderCharset());
    }

    private static final long serialVersionUID = 1L;
}
