package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpResponse;

import java.util.Locale;

/**
 * The parts of a response an extractor can search.
 */
public enum HttpMessageFilters implements HttpMessageFilter
{
    /** The decoded content (body) as text. */
    CONTENT
    {
        @Override
        public String captureText(HttpResponse response)
        {
            return response == null ? null : response.getTextContent();
        }
    },
    /** The headers, one "Name: value" line each. */
    HEADERS
    {
        @Override
        public String captureText(HttpResponse response)
        {
            return (response == null || response.getHeaders() == null) ? null : response.getHeaders().toString();
        }
    },
    /** The status line, headers and content. */
    MESSAGE
    {
        @Override
        public String captureText(HttpResponse response)
        {
            if (response == null)
                return null;
            String content = response.getTextContent();
            return response.getStatusLine() + "\r\n" + response.getHeaders() + (content == null ? "" : content);
        }
    };

    /**
     * Returns the filter with the given name (any case).
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static HttpMessageFilters findFilter(String name)
    {
        String n = name.trim().toUpperCase(Locale.ENGLISH);
        for (HttpMessageFilters filter : values())
        {
            if (filter.name().equals(n))
                return filter;
        }
        throw new IllegalArgumentException("unknown message filter: " + name);
    }
}
