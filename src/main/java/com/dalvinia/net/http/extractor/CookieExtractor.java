package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Keeps the cookies a server sets in the user's cookie jar, also for intermediate responses
 * such as redirects.
 */
public class CookieExtractor extends AbstractCookieProcessor
{
    public CookieExtractor()
    {
    }

    /**
     * Stores the cookies set by the response in the cookie jar of the user.
     */
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
    {
        String url = null;
        if (assembler != null)
        {
            HttpTransaction txn = assembler.getTransaction();
            if (txn != null && txn.getRequest() == request)
                url = request.getFullURL(txn.isSecure());
        }
        extractCookies(request, response, user.getCookieJar(), url);
    }

    @Override
    public String toString()
    {
        return "CookieExtractor";
    }

    private static final long serialVersionUID = 1L;
}
