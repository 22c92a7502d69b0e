package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Serves one fixed response for requests whose full URL starts with the given URL, until it has
 * been used the given number of times.
 */
public class UrlIntercept implements ProxyIntercept {

    public UrlIntercept(String full_url, HttpResponse response, int usages) {
        _max_usages = usages;
        _usage_counter = 0;
        _response = response;
        _full_url = full_url;
        System.out.println("DEBUG UrlIntercept: Created intercept for URL: " + full_url);
    }

    /**
     * Checks an HTTP Request against this filter. If this filter is valid, and the url matches the url in the filter,
     * this method will return the response in the filter. Otherwise, it will return null.
     *
     * @param request the request to check for interception.
     * @param secure true if the request uses TLS (i.e., https), false otherwise.
     *
     * @return the response in the filter if this request matches the intercept data, null otherwise
     */
    public HttpResponse getResponse(HttpRequest request, boolean secure) {
        String requestUrl = request.getFullURL(secure);
        if (requestUrl.contains("proxy_check.html")) {
            System.out.println("DEBUG UrlIntercept: Checking intercept '" + _full_url + "' against request '" + requestUrl + "'");
        }
        
        // This is a prefix match, so longer URLs with the same start also match, such as ones with
        // an added query string. A match on an exhausted intercept returns null, as a non-match
        // does.
        if (requestUrl.startsWith(_full_url) && isValid()) {
            if (requestUrl.contains("proxy_check.html")) {
                System.out.println("DEBUG UrlIntercept: MATCHED! Returning response for: " + requestUrl);
            }
            synchronized (this) {
                if (!isValid()) {
                    return null;
                }
                _usage_counter++;
            }
            return _response;
        }

        return null;
    }

    public boolean isValid() {
        // With usages of zero or less, the intercept never matches. resetUsageCount makes an
        // exhausted intercept match again.
        if (getUsageCount() < _max_usages) {
            return true;
        }
        return false;
    }

    public String getUrl() {
        return _full_url;
    }

    public synchronized int getUsageCount() {
        return _usage_counter;
    }

    public synchronized void resetUsageCount() {
        _usage_counter = 0;
    }

    public HttpResponse getResponseOnIntercept() {
        return _response;
    }

    private int                 _usage_counter;
    private final int           _max_usages;
    private final String        _full_url;
    private final HttpResponse  _response;

}
