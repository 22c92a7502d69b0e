package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Answers requests in the proxy itself instead of passing them to the server.
 */
public interface ProxyIntercept
{
    /**
     * Returns the response to send for the request, or null if the intercept does not answer it.
     * {@link HostPassThroughIntercept#PASS_THROUGH} asks the proxy to pass the request on without
     * recording it.
     *
     * @param secure true if the request came over TLS (https)
     */
    HttpResponse getResponse(HttpRequest request, boolean secure);
}
