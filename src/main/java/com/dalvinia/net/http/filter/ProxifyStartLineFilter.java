package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

/**
 * Writes the request target in the absolute form used for requests sent to a proxy
 * ("http://host/path" instead of "/path"). The host is taken from the Host header as sent, so a
 * filter on the Host header is followed; one that runs after the start line (priority 90) is
 * resolved here.
 */
public class ProxifyStartLineFilter extends HttpFilter
{
    public ProxifyStartLineFilter()
    {
        super(SEGMENT_START_LINE, 70);
    }

    @Override
    public FilterTarget findTarget(HttpMessage message)
    {
        if (!(message.getStartLine() instanceof RequestLine))
            return null;
        RequestLine line = (RequestLine) message.getStartLine();
        if (line.isProxified())
            return null;
        return new FilterTarget(this, line.getUriIndex(), line.getUriLength());
    }

    @Override
    public byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext context, FilterMap map,
                                FilterDataBuffer buffer, FilterTarget target)
        throws OutOfDataError
    {
        RequestLine line = (RequestLine) message.getStartLine();
        String host = null;
        if (map != null && buffer != null)
        {
            // the Host header as the filters of the headers have made it
            int index = message.getHeaders().findHeaderByID(HeaderID.HOST);
            FilterTarget[] targets = map.getFilterTargets(SEGMENT_HEADERS);
            if (index >= 0 && targets != null)
            {
                int value_start = message.getHeaders().getHeaderValueStart(index);
                for (int i = 0; i < targets.length; i++)
                {
                    if (targets[i]._offset == value_start)
                    {
                        byte[] data = buffer.getData(SEGMENT_HEADERS, i);
                        if (data == null)
                            data = targets[i]._filter.resolveFilter(message, state, context, map, buffer, targets[i]);
                        if (data != null)
                            host = new String(data, HttpConstants.getDefaultHeaderCharset());
                    }
                }
            }
        }
        if (host == null)
            host = message.getHeaders().getHeaderValueByID(HeaderID.HOST);
        if (host == null)
            host = "";
        String uri = line.getUri();
        if (!uri.startsWith("/"))
            uri = '/' + uri;
        return (HttpConstants.HTTP_PROTOCOL + host.trim() + uri).getBytes(HttpConstants.getDefaultHeaderCharset());
    }

    private static final long serialVersionUID = 1L;
}
