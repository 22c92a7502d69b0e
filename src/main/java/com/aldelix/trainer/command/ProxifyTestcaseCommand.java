/*
 * Adjusts each transaction of a testcase so that its request matches what the proxy selector
 * reports for the request's host and URL. For each transaction handed to transaction, the command
 * guesses the target host and URL and asks the iProxyAddressFactory whether a proxy address
 * exists. A system property picks the mode: in data-source mode the start-line URI source and the
 * proxy header sources are replaced, while in legacy mode tagged filters are added to the
 * transaction. Both modes share _userstate, whose parameter provider is used to resolve
 * parameterised values, and both add to _changed, which getChangedTransactionCount reports.
 */
package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

//-------------------------------------------------------------------------------------------------
// ProxifyTestcaseCommand
//-------------------------------------------------------------------------------------------------
/**
 * Examines the requests of a testcase and removes proxy requirements for requests which apply. For
 * all requests that need a proxy the request itself is modified so that it uses proxy syntax.
 */
//-------------------------------------------------------------------------------------------------
public class  ProxifyTestcaseCommand extends TestcaseTraversalCommand
//-------------------------------------------------------------------------------------------------
{
    /**
     * Builds the parameter provider from every data set in the repository, so that parameterised
     * hosts and URLs can be resolved while proxy scope is checked.
     */
    public ProxifyTestcaseCommand( HTTPTestCase testcase, iProxyAddressFactory proxyselector,
                                   Repository repo )
    {
        this( new ParameterSetProvider( repo.getDatasetList().toArray( new DataSet[0] )),
              testcase, proxyselector );
    }

    /**
     * Hands the private constructor the result of createIndependantCopy rather than psp itself.
     */
    public ProxifyTestcaseCommand( HTTPTestCase testcase, iProxyAddressFactory proxyselector,
                                   ParameterSetProvider psp )
    { this( psp.createIndependantCopy(), testcase, proxyselector ); }

    /**
     * Creates a command which adjusts the requests of a testcase to match the proxy configuration.
     *
     * @param testcase HttpTestCase instance which should be modified
     * @param proxyselector source supplying proxy addressing information
     */
    private ProxifyTestcaseCommand( ParameterSetProvider psp,
                                    HTTPTestCase testcase, iProxyAddressFactory proxyselector )
    {
        // Only proxyselector is checked for null here; a null selector fails at construction
        // instead of on the first transaction.
        super( "Proxify testcase", testcase );
        if ( proxyselector == null )
            throw new NullPointerException( "proxyselector" );
        _proxy_selector = proxyselector;

        // This provider is what lets guessHostAndURL's assembler and the legacy host filter
        // resolution draw parameter values.
        _userstate.setParameterProvider( new ParameterProvider(psp) );

        // One removal filter per proxy header; legacy mode adds them only when the request is not
        // proxied and the header is present.
        _remove_proxy_headers = new RemoveHeaderFilter[]
        {
            new RemoveHeaderFilter( HeaderID.PROXY_CONNECTION, 50 ),
            new RemoveHeaderFilter( HeaderID.PROXY_AUTHORIZATION, 50 )
        };
        // Tagging lets a later legacy pass find these filters by PROXIFY_TAG and remove them
        // before deciding again.
        for ( RemoveHeaderFilter rhf : _remove_proxy_headers )
        {
            rhf.setTag( PROXIFY_TAG );
        }
    }

    /** Command results cannot be undone. */
    public boolean isUndoable()
    { return false; }

    /** Provides a command-specific means for reversing method effects. */
    public void doUndo()
    {
    }

    public final void transaction( HttpTransaction txn, int number )
    {
        // When the virtual-user data-source property is off, the filter-based path handles the
        // transaction instead.
        if ( !SystemProperties.getInstance().getVirtualUserRunWithDatasources() )
        {
            transaction_legacy(txn);
        }
        else
        {
            // Both checks are stored before the OR so that header stripping still runs when the
            // start line was already changed, and the transaction is counted at most once.
            final boolean proxify_startline = proxifyStartline( txn, _proxy_selector, _userstate );
            final boolean strip_proxy_headers = stripProxyHeaders( txn, _proxy_selector, _userstate );
            if ( proxify_startline || strip_proxy_headers )
                _changed++;
        }
    }

    /**
     * Holds the guessed host, URL and the request's URL data source; host and url stay null until
     * a value is resolved or a fallback applies.
     */
    static private class HostAndURL
    {
        String _host = null;
        String _url = null;
        DataSource _url_source;
    }

    static private HostAndURL guessHostAndURL( HttpTransaction txn, UserState userstate )
    {        
        // Resolution first goes through the request's URL data source with an assembler bound to
        // the shared user state, so parameterised parts are substituted.
        HostAndURL guess = new HostAndURL();
        RequestDataSource request_source = txn.getRequestDataSource();
        guess._url_source = request_source.getUrlSource();
        DataSourceAssembler assembler = new DataSourceAssembler(userstate);
        assembler.setTransaction(txn);
        try
        {
            // OutOfDataError leaves the value null, which sends it to the fallbacks below instead
            // of failing the guess.
            guess._host = HttpUrlFieldParser.getValueAsString( guess._url_source,
                                                               HttpUrlFieldParser.UrlField.HostPort, assembler );
        } catch (OutOfDataError e) {}
        try
        {
            guess._url = DataSourceAssembler.getValueAsString( assembler, guess._url_source );
        } catch (OutOfDataError e) {}

        // compute fallbacks if required
        if ( guess._host == null )
            guess._host = txn.getRequest().getRequestLine().getUrl().getHost();
        // Host fallback order is the recorded request-line URL host, then the Host header value;
        // for example, an origin-form request line with no host falls through to the Host header.
        if ( guess._host == null )
            guess._host = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);

        // With no resolvable URL the request's full URL built with secure set to false is used.
        if ( guess._url == null )
            guess._url = txn.getRequest().getFullURL(false);
        return guess;
    }

    /**
     * Examines the request-line of the provided transaction and possibly modifies whether the
     * request-uri contains a fully-qualified URL depending upon whether the Host value (or target
     * URL) falls within proxy scope.
     *
     * <!> Note: This method DOES NOT THROW when it fails to modify the transaction; such failures
     * are logged.
     *
     * @return boolean true if changes were made
     */
    public static boolean proxifyStartline( HttpTransaction txn, iProxyAddressFactory proxy_selector,
                                            UserState userstate )
    {
        // Secure transactions are left unchanged and reported as unchanged.
        if ( txn.isSecure() )
            return false;  // nothing to do

        final HostAndURL guess = guessHostAndURL( txn, userstate );

        // now examine host and modify the start-line if required
        final boolean proxied;
        try
        {
            // A request counts as proxied only when the selector returns a non-null address; any
            // exception is logged and reported as no change.
            proxied = proxy_selector.getProxyAddress( HostHeaderParser.getHost(guess._host), guess._url ) != null;
        }
        catch ( Exception ex )
        {
            Debug.log.out( "ProxifyTestcaseCommand - unable to determine proxy requirement for "+guess._url, ex );
            return false;
        }
        final HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade( txn );
        // The new source wraps the existing URL source and carries the proxied flag, so the URI is
        // rendered in proxy form or not from the same underlying value.
        final RequestLineUrlPathSource new_source =
            new RequestLineUrlPathSource( DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),
                                          guess._url_source, proxied );
        final FieldFacade target = (FieldFacade)root_facade.getStartLine().getComponents().get("URI");
        // prefer user-specified values and do not overwrite them w/ internal ones
        final DataSource old_target_ds = target.getCurrentSource(false);
        // An existing URI source blocks replacement if it is of a different source type, was first
        // authored by a human, or already has the wanted proxified state; only an absent source or
        // an automated one in the opposite state is replaced.
        if ( old_target_ds != null )
        {
            if ( !old_target_ds.getClass().equals(new_source.getClass()) )
                return false;
            if ( DataSourceAnalyzer.getInitialAuthor(old_target_ds) instanceof HumanDataSourceAuthor )
                return false;
            if ( ((RequestLineUrlPathSource)old_target_ds).isProxified() == proxied )
                return false;
        }
        try
        {
            // REPLACE_ALL resolves any replacement conflict by replacing; a failure is only
            // logged.
            target.setSource( new_source, false, DataSourceReplacementConflictHandler.REPLACE_ALL );
        }
        catch ( DataSourceReplacementException e )
        {
            Debug.log.out( "ProxifyTestcaseCommand (when adjusting the startline) - ", e );
        }
        // return true even if error, as this indicates whether changes should (and were) made
        return true;
    }

    /**
     * Examines the headers of the provided transaction and removes proxy headers when the
     * request does not go through a proxy.
     *
     * <!> Note: This method DOES NOT THROW when it fails to modify the transaction; such failures
     * are logged.
     *
     * @return boolean true if changes were made
     */
    public static boolean stripProxyHeaders( HttpTransaction txn, iProxyAddressFactory proxy_selector,
                                             UserState userstate )
    {
        boolean changed = false;

        final HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade( txn );
        final HeaderSetFacade headers_facade = root_facade.getHeaderSet();

        final HostAndURL guess = guessHostAndURL( txn, userstate );
        final boolean proxied;
        try
        {
            // Proxy scope is decided the same way as for the start line, from the guessed host and
            // URL.
            proxied = proxy_selector.getProxyAddress( HostHeaderParser.getHost(guess._host), guess._url ) != null;
        }
        catch ( Exception ex )
        {
            Debug.log.out( "ProxifyTestcaseCommand - unable to determine proxy requirement for "+guess._url, ex );
            return false;
        }
        // A proxied request may keep its proxy headers, so nothing is stripped and false is
        // returned.
        if ( proxied )
            return changed;  // its legal to send proxy headers if the request can reach a proxy

        for ( HeaderID unwanted_headers : PROXY_HEADERS )
        {
            // Null header entries are skipped; every header matching each proxy header ID is
            // considered.
            for ( final NameValueFieldFacade proxy_header : headers_facade.getHeadersById(unwanted_headers) )
            {
                if ( proxy_header == null )
                    continue;

                // prefer user-specified values and do not overwrite them w/ internal ones
                final DataSource old_source = proxy_header.getCurrentSource(false);
                // A source last set by another author and not first recorded ends the whole scan
                // at once and the method returns false, even if an earlier header was already
                // blanked.
                if ( old_source != null &&
                     !AutomatedDataSourceAuthor.Proxifier.equals( DataSourceAnalyzer.getAuthor(old_source) ) &&
                     !AutomatedDataSourceAuthor.Recorded.equals( DataSourceAnalyzer.getInitialAuthor(old_source) ) )
                {
                    return false;
                }
                try
                {
                    // The header is blanked by giving it an empty byte source authored by the
                    // Proxifier, which the check above will accept on a later run.
                    proxy_header.setSource( new ByteArrayDataSource( DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),
                                                                     new byte[0] ), false,
                                            DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH );
                    changed = true;
                }
                catch ( DataSourceReplacementException e )
                {
                    Debug.log.out( "ProxifyTestcaseCommand - (when removing proxy headers) ", e );
                }
            }
        }
        return changed;
    }

    public final void transaction_legacy( HttpTransaction txn )
    {
        if ( txn.isSecure() )
            return;  // nothing to do

        boolean changed = false;

        // remove any filters which were created by a previous invocation of this command
        final HttpFilterList filters = txn.getFilters();
        // Iterating from the end means removing index f never shifts filters that have not been
        // visited yet.
        for ( int f = filters.size()-1; f >= 0; f-- )
        {
            final HttpFilter filter = filters.getFilter(f);
            if ( PROXIFY_TAG.equals(filter.getTag()) )
            {
                filters.removeFilter(f);
                changed = true;
            }
        }
        String host = null;
        final HttpRequest request = txn.getRequest();
        HeaderSet headers = request.getHeaders();
        // The Host value is taken from a filter on the Host header if one exists, otherwise from a
        // constant Host filter, so playback-time values win over recorded ones.
        HttpFilter host_port_filter =
            filters.findHeaderValueFilter( headers.findHeaderByID(HeaderID.HOST) );
        if ( host_port_filter == null )
            host_port_filter = filters.findHeaderValueConstantFilter( HeaderID.HOST );
        if ( host_port_filter != null )
        {
            try
            {
                // The resolved bytes become the host string in the default charset; any exception
                // leaves host null so the recorded values are used instead.
                host = new String( host_port_filter.resolveFilter( request,
                                                                   _userstate, null,
                                                                   txn.getFilterMap(),
                                                                   null, null ));
            }
            catch ( Exception e ) {}
        }
        if ( host == null )
        {
            host = request.getRequestLine().getUrl().getHost();
            if ( host == null )
                host = headers.getHeaderValueByID( HeaderID.HOST );
        }
        final String url = request.getFullURL(false);
        final boolean proxied;
        try
        {
            proxied = _proxy_selector.getProxyAddress( HostHeaderParser.getHost(host), request.getFullURL(false) ) != null;
        }
        catch ( Exception ex )
        {
            Debug.log.out( "ProxifyTestcaseCommand - unable to determine proxy requirement for "+url, ex );
            return;
        }
        // The XOR acts only on a mismatch: for example, proxied false with a proxified start line
        // adds the deproxify filters, and proxied true with a plain start line adds the proxify
        // filter.
        if ( proxied ^ request.getRequestLine().isProxified() )
        {
            if ( !proxied )
            {
                filters.addFilter( _deproxify_startline_filter );
                // The Host header is deproxified only when no Host filter already supplies the
                // value.
                if ( host_port_filter == null )
                    filters.addFilter( _deproxify_host_header );
                for ( final RemoveHeaderFilter rhf : _remove_proxy_headers )
                {
                    // A removal filter is added only when its header exists in the request, since
                    // findHeaderByID returns a negative index when the header is absent.
                    if ( headers.findHeaderByID( rhf.getHeaderID() ) >= 0 )
                        filters.addFilter( rhf );
                }
            }
            else
            {
                filters.addFilter( _proxify_startline_filter  );
            }
            changed = true;
        }
        // changed is also true when earlier tagged filters were removed, even if none were added
        // back, so such a transaction still counts.
        if ( changed )
            _changed++;
    }

    public int getChangedTransactionCount()
    { return _changed; }

    /**
     * Marks a filter with PROXIFY_TAG so that the legacy cleanup loop can recognise it.
     */
    private static HttpFilter initFilter( HttpFilter filter )
    {
        filter.setTag( PROXIFY_TAG );
        return filter;
    }

    private final UserState _userstate = new UserState();

    private final HttpFilter _proxify_startline_filter = initFilter( new ProxifyStartLineFilter() );

    private final HttpFilter _deproxify_startline_filter = initFilter( new DeProxyifyStartLineFilter(50) );

    private final HttpFilter _deproxify_host_header = initFilter( new DeProxyifyHostHeaderFilter(50) );

    /**
     * Built in the constructor because each element also needs the tag; the order matches
     * PROXY_HEADERS.
     */
    private final RemoveHeaderFilter _remove_proxy_headers[];

    private static final HeaderID PROXY_HEADERS[] =
    {
        HeaderID.PROXY_CONNECTION, HeaderID.PROXY_AUTHORIZATION
    };

    private static final String PROXIFY_TAG = "Proxify";
    /**
     * Counts transactions changed by this command; each call to transaction adds at most one.
     */
    private int _changed;
    private final iProxyAddressFactory _proxy_selector;
}
