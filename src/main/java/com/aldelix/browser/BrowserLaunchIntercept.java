package com.aldelix.browser;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * Answers, in the recording proxy, the check page that a browser launched for recording opens
 * first ({@link #getLaunchCheckUrl()}). The page only loads when the browser sends its requests
 * through the recorder, so it shows the user that the browser is set up correctly; the time of
 * the last check is kept for whoever launched the browser.
 */
public class BrowserLaunchIntercept implements ProxyIntercept {
    private BrowserLaunchIntercept() {
    }

    /**
     * @return the intercepts that the recording proxy needs for browser launches
     */
    public static Collection<ProxyIntercept> getAllBrowserIntercepts() {
        return Collections.<ProxyIntercept>singletonList(INSTANCE);
    }

    public static BrowserLaunchIntercept getInstance() {
        return INSTANCE;
    }

    /**
     * @return the URL to open in a browser launched for recording
     */
    public static String getLaunchCheckUrl() {
        return "http://" + LAUNCH_CHECK_HPQ;
    }

    public HttpResponse getResponse(HttpRequest request, boolean secure) {
        String url = request.getFullURL(secure);
        int scheme = url.indexOf("://");
        String hpq = scheme < 0 ? url : url.substring(scheme + 3);
        if (!hpq.startsWith(LAUNCH_CHECK_HPQ))
            return null;
        if (Browser._debug_browser_launch)
            Debug.log.out("BrowserLaunchIntercept - browser launch check received: " + url);
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        Header[] headers = new Header[] { new Header(HeaderID.CONTENT_TYPE, "text/html; charset=UTF-8"),
                new Header("Cache-Control", "no-cache, no-store") };
        return HttpResponseFactory.createResponse(200, "OK", headers, body);
    }

    /** Host, path and query of the check page (the host is served by the recorder itself). */
    public static final String LAUNCH_CHECK_HPQ = "localdownload/proxy_check.html";

    private static final String PAGE = "<!DOCTYPE html>\n<html><head><title>Recording</title></head>\n"
            + "<body><h1>Recording</h1>\n"
            + "<p>This browser sends its requests through the recorder. Enter the address of the site to record.</p>\n"
            + "</body></html>\n";

    private static final BrowserLaunchIntercept INSTANCE = new BrowserLaunchIntercept();
}
