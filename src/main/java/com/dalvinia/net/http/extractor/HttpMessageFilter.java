package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpResponse;

/**
 * Selects the part of a response that an extractor searches.
 */
public interface HttpMessageFilter
{
    /**
     * Returns the text of the part, or null if the response has no such part.
     */
    String captureText(HttpResponse response);
}
