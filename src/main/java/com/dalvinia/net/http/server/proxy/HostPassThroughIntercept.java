package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.WildcardHostIgnoreFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Lets the requests to some hosts pass through the recording proxy without being recorded: with
 * an allow list, only the hosts on it are recorded; hosts on the deny list are never recorded.
 * Entries are host names, '*' matching any characters.
 */
public class HostPassThroughIntercept implements ProxyIntercept
{
    public HostPassThroughIntercept(Set<String> allow, Set<String> deny)
    {
        _allow = toFilters(allow);
        _deny = toFilters(deny);
    }

    /**
     * Returns the intercept shared by the recording proxies, which records every host.
     */
    public static HostPassThroughIntercept getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns an intercept that records only the allowed hosts (all if allow is null) and never
     * the denied ones (none if deny is null).
     */
    public static HostPassThroughIntercept newDomainFilter(Set<String> allow, Set<String> deny)
    {
        return new HostPassThroughIntercept(allow, deny);
    }

    @Override
    public HttpResponse getResponse(HttpRequest request, boolean secure)
    {
        if (_allow == null && _deny == null)
            return null;
        String host = request.getRequestLine().getUrl().getHost();
        if (host == null)
            host = HostHeaderParser.getHost(request.getHeaders().getHeaderValueByID(com.dalvinia.net.http.HeaderID.HOST));
        if (host == null)
            return null;
        return isPassedThrough(host) ? PASS_THROUGH : null;
    }

    /**
     * Tests whether requests to the host pass without being recorded.
     */
    public boolean isPassedThrough(String host)
    {
        if (_deny != null && matches(_deny, host))
            return true;
        if (_allow != null && !matches(_allow, host))
            return true;
        return false;
    }

    private static boolean matches(List<WildcardHostIgnoreFilter> filters, String host)
    {
        for (WildcardHostIgnoreFilter filter : filters)
        {
            if (filter.isIgnored(host))
                return true;
        }
        return false;
    }

    private static List<WildcardHostIgnoreFilter> toFilters(Collection<String> hosts)
    {
        if (hosts == null)
            return null;
        List<WildcardHostIgnoreFilter> filters = new ArrayList<WildcardHostIgnoreFilter>(hosts.size());
        for (String host : hosts)
        {
            if (host != null && host.trim().length() > 0)
                filters.add(new WildcardHostIgnoreFilter(host.trim(), Boolean.TRUE));
        }
        return filters;
    }

    /**
     * The marker response that tells the proxy to pass a request on without recording it; it is
     * never sent to a client.
     */
    public static final HttpResponse PASS_THROUGH =
        new HttpResponse(new StatusLine("HTTP/1.1 200 Pass Through"), new HeaderSet(), new MessageBody(null, 0));

    private static final HostPassThroughIntercept INSTANCE = new HostPassThroughIntercept(null, null);

    private final List<WildcardHostIgnoreFilter> _allow;
    private final List<WildcardHostIgnoreFilter> _deny;
}
