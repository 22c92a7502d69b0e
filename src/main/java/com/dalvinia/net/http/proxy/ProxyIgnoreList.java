/*
 * Lets a host bypass the proxy when any of the filters added to it says so. An empty list bypasses
 * nothing.
 */
package com.dalvinia.net.http.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a host bypass the proxy when any of its filters does.
 */
public class ProxyIgnoreList implements iProxyIgnoreCalculator
{
    public ProxyIgnoreList()
    {
    }

    public void addFilter(iProxyIgnoreCalculator filter)
    {
        _filters.add(filter);
    }

    public List<iProxyIgnoreCalculator> getFilters()
    {
        // Returns the live list, so changes made through it affect later isIgnored calls.
        return _filters;
    }

    @Override
    public boolean isIgnored(String host)
    {
        for (iProxyIgnoreCalculator filter : _filters)
        {
            // Filters are asked in the order they were added, and the loop stops at the first one
            // that accepts the host.
            if (filter.isIgnored(host))
                return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return _filters.toString();
    }

    private final List<iProxyIgnoreCalculator> _filters = new ArrayList<iProxyIgnoreCalculator>();

    private static final long serialVersionUID = 1L;
}
