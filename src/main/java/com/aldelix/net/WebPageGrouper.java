package com.aldelix.net;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Groups recorded transactions into pages, in the order the recorder hands them over. A page
 * starts with a transaction that returns an HTML document (or with a navigation redirect that
 * leads to one); the images, scripts, style sheets and requests made by scripts that follow belong
 * to it. The recorder can also force a new page ({@link #forceNewPage()}).
 * <p>
 * Two modes refine this:
 * <ul>
 * <li>page analysis: HTML documents loaded by the current page while it loads (frames, requests
 * made by scripts) stay in the current page;</li>
 * <li>activity monitoring: only the recorder starts new pages (after a period without network
 * activity), documents do not.</li>
 * </ul>
 * When a page starts, the time between the end of the previous page and its start becomes the
 * think time of the previous page.
 */
public class WebPageGrouper {
    public WebPageGrouper() {
    }

    /**
     * Starts over: the next transaction starts a new page.
     */
    public synchronized void init() {
        _current_page = null;
        _force_new_page = false;
    }

    /**
     * Makes the next transaction start a new page.
     */
    public synchronized void forceNewPage() {
        _force_new_page = true;
    }

    public synchronized void setPageAnalysisMode(boolean enabled) {
        _page_analysis = enabled;
    }

    public synchronized void setActivityMonitorMode(boolean enabled) {
        _activity_monitor = enabled;
    }

    /**
     * Tests whether a transaction returned a document that a browser shows as a page: an HTML
     * response (not a redirect, not "no content", not requested by a script).
     */
    public static boolean isWebPage(HttpTransaction txn) {
        HttpResponse response = txn.getResponse();
        HttpRequest request = txn.getRequest();
        if (response == null || request == null)
            return false;
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || (status >= 300 && status < 400) || status == 204 || status == 205)
            return false;
        if (isScriptRequest(request))
            return false;
        String content_type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        if (content_type == null)
            return false;
        String type = content_type.toLowerCase(Locale.ROOT);
        int semi = type.indexOf(';');
        if (semi >= 0)
            type = type.substring(0, semi);
        type = type.trim();
        return HTML.equals(type) || XHTML.equals(type);
    }

    /**
     * Adds a recorded transaction to the pages.
     *
     * @param tti the transaction and its timing
     * @return the new page, if the transaction started one; otherwise null
     */
    public synchronized WebPage analyze(TransactionTimingInfo tti) {
        HttpTransaction txn = tti.getTransaction();
        long start = getStartTime(tti);
        long end = getEndTime(tti, start);

        WebPage page = _current_page;
        if (page != null && !_force_new_page && continuesRedirectChain(page, txn)) {
            // the document (or next redirect) that the page's navigation redirect leads to
            page.addRecordedTransaction(txn, start, end);
            if (isWebPage(txn))
                page.setPageTransaction(txn);
            return null;
        }

        if (page == null || startsNewPage(page, txn, start)) {
            WebPage new_page = new WebPage();
            new_page.addRecordedTransaction(txn, start, end);
            if (isWebPage(txn))
                new_page.setPageTransaction(txn);
            if (page != null) {
                long delay = start - page.getStopTime();
                page.setTimeDelay(delay > 0 ? delay : 0);
            }
            _current_page = new_page;
            _force_new_page = false;
            if (_debug)
                Debug.log.out("WebPageGrouper - new page for " + tti.getFullURL());
            return new_page;
        }

        page.addRecordedTransaction(txn, start, end);
        return null;
    }

    private boolean startsNewPage(WebPage page, HttpTransaction txn, long start) {
        if (_force_new_page)
            return true;
        if (_activity_monitor)
            return false;
        if (isWebPage(txn))
            return !(_page_analysis && isEmbeddedInPage(page, txn, start));
        if (isNavigationRedirect(txn))
            return !(_page_analysis && isEmbeddedInPage(page, txn, start));
        return false;
    }

    /**
     * A document is part of the page that loads it: a frame, or a document requested by a script
     * or while the page is still loading from the page itself.
     */
    private static boolean isEmbeddedInPage(WebPage page, HttpTransaction txn, long start) {
        HeaderSet headers = txn.getRequest().getHeaders();
        String dest = getHeader(headers, "Sec-Fetch-Dest");
        if (dest != null) {
            dest = dest.trim().toLowerCase(Locale.ROOT);
            if ("iframe".equals(dest) || "frame".equals(dest) || "embed".equals(dest) || "object".equals(dest)
                    || "empty".equals(dest))
                return true;
            if ("document".equals(dest))
                return false;
        }
        if (isScriptRequest(txn.getRequest()))
            return true;
        String referer = headers.getHeaderValueByID(HeaderID.REFERER);
        if (referer == null)
            return false;
        // requested by the page before it finished loading
        if (start > page.getStopTime())
            return false;
        for (HttpTransaction member : page.getTransactions(false)) {
            if (referer.equals(member.getRequest().getFullURL(member.isSecure())))
                return true;
        }
        return false;
    }

    /**
     * A redirect that a browser follows to show another document.
     */
    private static boolean isNavigationRedirect(HttpTransaction txn) {
        HttpResponse response = txn.getResponse();
        if (response == null)
            return false;
        int status = response.getStatusLine().getStatusCode();
        if (status < 300 || status >= 400 || status == 304)
            return false;
        if (response.getHeaders().getHeaderValueByID(HeaderID.LOCATION) == null)
            return false;
        HttpRequest request = txn.getRequest();
        if (isScriptRequest(request))
            return false;
        String dest = getHeader(request.getHeaders(), "Sec-Fetch-Dest");
        if (dest != null)
            return "document".equalsIgnoreCase(dest.trim());
        String accept = request.getHeaders().getHeaderValueByID(HeaderID.ACCEPT);
        return accept != null && accept.toLowerCase(Locale.ROOT).indexOf(HTML) >= 0;
    }

    /**
     * True if the page has not got its document yet and the transaction is where the page's last
     * redirect points to.
     */
    private static boolean continuesRedirectChain(WebPage page, HttpTransaction txn) {
        if (page.hasPageTransaction())
            return false;
        java.util.List<HttpTransaction> members = page.getTransactions(false);
        if (members.isEmpty())
            return false;
        HttpTransaction last = members.get(members.size() - 1);
        if (!isNavigationRedirect(last))
            return false;
        String location = last.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION).trim();
        String target = txn.getRequest().getFullURL(txn.isSecure());
        try {
            URL resolved = new URL(new URL(last.getRequest().getFullURL(last.isSecure())), location);
            return sameUrl(resolved.toExternalForm(), target);
        } catch (MalformedURLException mue) {
            return sameUrl(location, target);
        }
    }

    private static boolean sameUrl(String a, String b) {
        return stripFragment(a).equals(stripFragment(b));
    }

    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    private static boolean isScriptRequest(HttpRequest request) {
        String requested_with = getHeader(request.getHeaders(), "X-Requested-With");
        return requested_with != null && requested_with.trim().length() > 0;
    }

    /**
     * @return the value of the first header with the name (any case), or null
     */
    private static String getHeader(HeaderSet headers, String name) {
        for (int i = 0; i < headers.getNumberHeaders(); i++) {
            if (name.equalsIgnoreCase(headers.getHeaderName(i)))
                return headers.getHeaderValue(i);
        }
        return null;
    }

    /**
     * @return when (ms since the epoch) the transaction began: when the proxy received it, or
     *         when its request was sent
     */
    private static long getStartTime(TransactionTimingInfo tti) {
        if (tti.getRequestInitiatedTime() != 0)
            return tti.getRequestInitiatedTime();
        if (tti.getRequestStartTime() != 0)
            return tti.getRequestStartTime();
        return System.currentTimeMillis() - tti.getTransactionDuration();
    }

    /**
     * @return when (ms since the epoch) the response was complete; the transaction duration counts
     *         the connection time, which lies before the request start
     */
    private static long getEndTime(TransactionTimingInfo tti, long start) {
        long duration = tti.getTransactionDuration();
        if (tti.getRequestInitiatedTime() == 0 && tti.getRequestStartTime() != 0)
            duration -= tti.getTransaction().getMetrics().getConnectionDuration();
        return start + Math.max(0, duration);
    }

    private static final String HTML = "text/html";
    private static final String XHTML = "application/xhtml+xml";

    private WebPage _current_page = null;
    private boolean _force_new_page = false;
    private boolean _page_analysis = false;
    private boolean _activity_monitor = false;

    public static boolean _debug = DebugProperties.getDebugState("WebPageGrouper.progress");
}
