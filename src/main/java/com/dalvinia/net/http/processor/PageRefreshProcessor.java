package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.Duration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a page that refreshes itself (a Refresh header or a meta refresh tag without target URL,
 * such as a "please wait" page): as long as the response asks for a refresh, the transaction is
 * requested again after the delay it gives.
 */
public class PageRefreshProcessor extends TransactionProcessor
{
    /**
     * @param unit the unit in which delays are passed to the virtual user
     * @param block_remaining_urls true if the other URLs of the page wait for the refresh
     * @param reload_resources true if all URLs of the page are loaded again on refresh
     */
    public PageRefreshProcessor(Duration.Unit unit, boolean block_remaining_urls, boolean reload_resources)
    {
        _unit = unit;
        _block = block_remaining_urls;
        _reload = reload_resources;
    }

    public boolean willReloadResourcesOnRefresh()
    {
        return _reload;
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
        if (response == null || user == null)
            return false;
        double seconds = findRefreshDelay(response);
        if (seconds < 0)
            return false;
        long ms = (long) (seconds * 1000);
        int time = (int) Math.max(0, ms / Math.max(1, _unit.getMilliSeconds()));
        user.refreshCurrentTransaction(txn, handler, time, _unit, _block, _reload);
        return true;
    }

    /**
     * Returns the delay (s) of a refresh of the same page that the response asks for, or -1.
     */
    static double findRefreshDelay(HttpResponse response)
    {
        String refresh = response.getHeaders().getHeaderValueByID(HeaderID.REFRESH);
        if (refresh == null)
        {
            String text = response.getTextContent();
            if (text == null)
                return -1;
            Matcher m = META_REFRESH.matcher(text);
            if (!m.find())
                return -1;
            refresh = m.group(1);
        }
        // "5" refreshes the page; "5; url=..." goes elsewhere, which is a new request
        String value = refresh.trim();
        int semi = value.indexOf(';');
        if (semi >= 0)
        {
            String rest = value.substring(semi + 1).trim();
            if (rest.length() > 0)
                return -1;
            value = value.substring(0, semi).trim();
        }
        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException nfe)
        {
            return -1;
        }
    }

    private static final Pattern META_REFRESH = Pattern.compile(
        "<meta[^>]+http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"']([^\"']*)[\"']",
        Pattern.CASE_INSENSITIVE);

    private final Duration.Unit _unit;
    private final boolean _block;
    private final boolean _reload;

    private static final long serialVersionUID = 1L;
}
