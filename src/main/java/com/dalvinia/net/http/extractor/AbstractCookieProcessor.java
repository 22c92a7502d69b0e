/*
 * Copies the Set-Cookie headers of a response into a cookie jar, resolving each against the
 * request URL. As a response-priority transaction processor it takes the jar from the user state
 * and the URL from the request with the transaction's secure flag, then returns false. Subclasses
 * can call extractCookies directly with a URL of their own.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Takes the cookies that a response sets (Set-Cookie headers) into a cookie jar.
 */
public abstract class AbstractCookieProcessor extends TransactionProcessor
{
    protected AbstractCookieProcessor()
    {
    }

    /**
     * Stores the cookies set by the response in the jar.
     *
     * @param request_url the URL the request went to; null takes it from the request
     */
    public void extractCookies(HttpRequest request, HttpResponse response, CookieJar jar, String request_url)
    {
        if (response == null)
            return;
        // A null URL is rebuilt with getFullURL(false), whereas processTransaction passes the
        // transaction's secure flag.
        if (request_url == null)
            request_url = request.getFullURL(false);
        HttpUrl url = new HttpUrl(request_url);
        HeaderSet headers = response.getHeaders();
        int index = -1;
        // Each found index is passed back as the start of the next search, beginning at -1. The
        // loop stores the Set-Cookie headers in header order until the search returns a negative
        // index.
        while ((index = headers.findHeaderByID(HeaderID.SET_COOKIE, index)) >= 0)
            jar.setCookie(headers.getHeaderValue(index), url);
    }

    @Override
    public int getPriorityClass()
    {
        return PRIORITY_RESPONSE;
    }

    @Override
    public boolean processTransaction(HttpTransaction txn, HttpResponse response, UserState state,
                                      ServerConnectionHandler handler, VirtualUser user, DataSourceAssembler assembler)
    {
        if (response != null)
            extractCookies(txn.getRequest(), response, state.getCookieJar(), txn.getRequest().getFullURL(txn.isSecure()));
        return false;
    }

    private static final long serialVersionUID = 1L;
}
