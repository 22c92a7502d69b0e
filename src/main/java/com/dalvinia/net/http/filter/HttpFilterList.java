package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.actors.ActorList;

/**
 * The filters of a transaction.
 */
public class HttpFilterList extends ActorList<HttpFilter>
{
    public HttpFilterList()
    {
    }

    public HttpFilter getFilter(int index)
    {
        return get(index);
    }

    public void addFilter(HttpFilter filter)
    {
        add(filter);
    }

    public HttpFilter removeFilter(int index)
    {
        return remove(index);
    }

    /**
     * Returns the filter of the value of the header with the given index, or null.
     */
    public HeaderValueFilter findHeaderValueFilter(int header_index)
    {
        if (header_index < 0)
            return null;
        for (HttpFilter filter : _actors)
        {
            if (filter instanceof HeaderValueFilter && ((HeaderValueFilter) filter).getHeaderIndex() == header_index)
                return (HeaderValueFilter) filter;
        }
        return null;
    }

    /**
     * Returns the filter that sets the header to a constant value, or null.
     */
    public HeaderValueFilter findHeaderValueConstantFilter(HeaderID id)
    {
        for (HttpFilter filter : _actors)
        {
            if (filter instanceof HeaderValueFilter)
            {
                HeaderValueFilter hvf = (HeaderValueFilter) filter;
                if (hvf.getConstant() != null && hvf.getHeaderID() == id)
                    return hvf;
            }
        }
        return null;
    }

    private static final long serialVersionUID = 1L;
}
