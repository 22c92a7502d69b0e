package com.dalvinia.net.http;

import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.naming.HttpTitleExtractor;
import com.dalvinia.net.http.naming.RequestTitleGenerator;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP request and its response, as recorded or replayed, together with what the testcase
 * configures for it: filters, extractors, validators, post-processors and the request data
 * source used for playback.
 */
public class HttpTransaction implements Serializable
{
    public HttpTransaction()
    {
    }

    public HttpRequest getRequest()
    {
        return _request;
    }

    public void setRequest(HttpRequest request)
    {
        _request = request;
    }

    public HttpResponse getResponse()
    {
        return _response;
    }

    public void setResponse(HttpResponse response)
    {
        _response = response;
    }

    /**
     * Tests whether the transaction runs over TLS (https).
     */
    public boolean isSecure()
    {
        return _secure;
    }

    public void setSecure(boolean secure)
    {
        _secure = secure;
    }

    public HttpTransactionMetrics getMetrics()
    {
        if (_metrics == null)
            _metrics = new HttpTransactionMetrics();
        return _metrics;
    }

    // ---------------------------------------------------------------------------------------------
    //      Titles
    // ---------------------------------------------------------------------------------------------

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * Works out a title for the transaction from its URL and response. A web page is titled with
     * the HTML title of its response; without one, the title comes from its URL.
     */
    public String extractTitle(boolean is_webpage)
    {
        String title = is_webpage ? findHtmlTitle() : null;
        if (title == null)
            title = TITLE_EXTRACTOR.extractTitle(this, is_webpage);
        if (PAGE_TITLE.equals(title))
        {
            HttpUrl url = new HttpUrl(_request.getFullURL(_secure));
            String segment = url.getLastPathSegment();
            title = (segment != null) ? segment : "(" + url.getHost() + ")";
        }
        return title;
    }

    private String findHtmlTitle()
    {
        if (_response == null)
            return null;
        ByteArrayBuffer content = _response.getContent();
        if (content == null || content.getDataLength() == 0)
            return null;
        String text = _response.getTextContent();
        if (text == null)
            return null;
        Matcher m = HTML_TITLE.matcher(text);
        if (!m.find())
            return null;
        String title = m.group(1).replaceAll("\\s+", " ").trim();
        return title.length() == 0 ? null : title;
    }

    // ---------------------------------------------------------------------------------------------
    //      Identification
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the ID of the transaction within its testcase (0 until one is assigned).
     */
    public int getTransactionId()
    {
        return _test_id;
    }

    public void setTestId(int id)
    {
        _test_id = id;
    }

    // ---------------------------------------------------------------------------------------------
    //      Playback configuration
    // ---------------------------------------------------------------------------------------------

    public synchronized HttpFilterList getFilters()
    {
        if (_filters == null)
            _filters = new HttpFilterList();
        return _filters;
    }

    /**
     * Returns where the filters apply to the recorded request, computed from the current filters.
     */
    public FilterMap getFilterMap()
    {
        return new FilterMap(getFilters(), _request);
    }

    public synchronized HttpExtractorList getExtractors()
    {
        if (_extractors == null)
            _extractors = new HttpExtractorList();
        return _extractors;
    }

    public synchronized HttpValidatorList getValidators()
    {
        if (_validators == null)
            _validators = new HttpValidatorList();
        return _validators;
    }

    public synchronized TransactionProcessorList getPostProcessors()
    {
        if (_post_processors == null)
            _post_processors = new TransactionProcessorList();
        return _post_processors;
    }

    /**
     * Returns the indices (within the page) of the transactions that must complete before this
     * one may start.
     */
    public int[] getPrerequisiteTransactionIndicies()
    {
        return (_prerequisites == null) ? NO_DEPENDANCIES : _prerequisites;
    }

    public void setPrerequisiteTransactionIndicies(int[] indices)
    {
        _prerequisites = indices;
    }

    /**
     * Returns the request data source if one has been created, else null.
     */
    public RequestDataSource peekRequestDataSource()
    {
        return _request_data_source;
    }

    /**
     * Returns the data source that assembles the request during playback; the source of the
     * recorded request is created on first use.
     */
    public synchronized RequestDataSource getRequestDataSource()
    {
        if (_request_data_source == null)
            _request_data_source = RequestDataSource.createFor(this);
        return _request_data_source;
    }

    public synchronized void setRequestDataSource(RequestDataSource source)
    {
        _request_data_source = source;
    }

    /**
     * Tests whether any data source of the request was written by the given author; author is an
     * author object or an author class.
     */
    public boolean hasDataSourceAuthor(Object author)
    {
        RequestDataSource source = _request_data_source;
        if (source == null || author == null)
            return false;
        return DataSourceAnalyzer.hasAuthor(source, author);
    }

    /**
     * Returns the transactions that were exchanged before this one completed (e.g. redirects or
     * authentication challenges answered during recording), or null if there were none.
     */
    public List<HttpTransaction> getInterceptedTransactions()
    {
        return _intercepted_transactions;
    }

    public TransactionDurationGoal getDurationGoal()
    {
        return _duration_goal;
    }

    public void setDurationGoal(TransactionDurationGoal goal)
    {
        _duration_goal = goal;
    }

    public FailureRateGoal getFailureRateGoal()
    {
        return _failure_rate_goal;
    }

    public void setFailureRateGoal(FailureRateGoal goal)
    {
        _failure_rate_goal = goal;
    }

    /**
     * Tests whether the transaction carries dynamic content configuration: filters, extractors,
     * validators, post-processors or a modified request data source.
     */
    public boolean hasProContent()
    {
        if (_filters != null && _filters.size() > 0)
            return true;
        if (_extractors != null && _extractors.size() > 0)
            return true;
        if (_validators != null && _validators.size() > 0)
            return true;
        if (_post_processors != null && _post_processors.size() > 0)
            return true;
        return _request_data_source != null;
    }

    /**
     * Removes all dynamic content configuration, so the recorded request is replayed as is.
     */
    public synchronized void resetAllContent()
    {
        _filters = null;
        _extractors = null;
        _validators = null;
        _post_processors = null;
        _request_data_source = null;
        _prerequisites = null;
    }

    /**
     * Removes the configuration that needs dynamic content support.
     */
    @Deprecated
    public void downgradeToLite()
    {
        resetAllContent();
    }

    @Override
    public String toString()
    {
        if (_request == null)
            return "HttpTransaction[no request]";
        return "HttpTransaction[" + (_title != null ? _title + ": " : "") + _request.getFullURL(_secure) + ']';
    }

    /** The title given by the title generator to a page that the generator cannot name. */
    public static final String PAGE_TITLE = "(page)";

    /** Prerequisite indices of a transaction that depends on no other. */
    public static final int[] NO_DEPENDANCIES = new int[0];

    private static final HttpTitleExtractor TITLE_EXTRACTOR = new RequestTitleGenerator();
    private static final Pattern HTML_TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>",
                                                              Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private HttpRequest _request;
    private HttpResponse _response;
    private boolean _secure;
    private String _title;
    private int _test_id;
    private HttpTransactionMetrics _metrics = new HttpTransactionMetrics();
    private HttpFilterList _filters;
    private HttpExtractorList _extractors;
    private HttpValidatorList _validators;
    private TransactionProcessorList _post_processors;
    private int[] _prerequisites;
    private RequestDataSource _request_data_source;
    private List<HttpTransaction> _intercepted_transactions;
    private TransactionDurationGoal _duration_goal;
    private FailureRateGoal _failure_rate_goal;

    private static final long serialVersionUID = 1L;
}
