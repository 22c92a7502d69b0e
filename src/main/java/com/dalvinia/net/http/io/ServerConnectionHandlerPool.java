package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.auth.AuthenticationStateRegistry;
import com.dalvinia.net.http.auth.BasicAuthenticationInterceptor;
import com.dalvinia.net.http.auth.DigestAuthenticationInterceptor;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.parsing.BodyParserPool;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The server connections of one virtual user. A connection is either active (carrying a
 * transaction) or idle (open or closed, kept for reuse with the same server). At most
 * {@link NetworkContext#getMaxConnectionsPerHost()} connections are kept per server.
 */
public class ServerConnectionHandlerPool
{
    public ServerConnectionHandlerPool(IOChannelRunner runner, NetworkContext context, ConnectionListener listener,
                                       UserState state)
    {
        _runner = runner;
        _context = context;
        _conn_listener = listener;
        _state = state;
    }

    public void setTransactionListener(TransactionListener listener)
    {
        _txn_listener = listener;
        for (Entry entry : _handlers)
        {
            entry._handler.addTransactionListener(listener);
        }
    }

    /**
     * Sets whether redirects are followed to the location given by the server (only with requests
     * assembled from data sources).
     */
    public void setDynamicRedirectSupport(boolean support)
    {
        _dynamic_redirects = support;
    }

    /**
     * Sets the registry that answers server authentication challenges (only with requests
     * assembled from data sources); null answers none.
     */
    public void setServerAuthenticationRegistry(AuthenticationStateRegistry registry)
    {
        _server_authentication = registry;
    }

    /**
     * Forgets the authentication state of the user and of its connections.
     */
    public void resetAuthenticationState()
    {
        if (_server_authentication != null)
            _server_authentication.reset();
        if (_proxy_authentication != null)
            _proxy_authentication.reset();
        for (Entry entry : _handlers)
            entry._handler.resetConnectionAuthenticationState();
    }

    public UserState getUserState()
    {
        return _state;
    }

    /**
     * Returns a connection to the server for a request to url, ready to take the request, or null
     * if all connections allowed to that server are busy.
     *
     * @param host_port the server, "host:port"
     * @param url the full URL of the request, used to choose the proxy
     * @param secure true for https
     * @param assembler the data source assembler of the request, or null when the request is
     * assembled with filters
     */
    public ServerConnectionHandler getHandlerDirect(String host_port, String url, boolean secure,
                                                    DataSourceAssembler assembler)
        throws ServerAccessDeniedException
    {
        String target = HttpConstants.makeHostPortExplicit(host_port, secure);
        if (target == null || HostHeaderParser.getHost(target).length() == 0)
            throw new ServerAccessDeniedException("no server given for " + url);
        // a host redirect of the context is applied by the channel handler when it connects
        String proxy = _context.getProxyFor(HostHeaderParser.getHost(target), url);
        if (proxy != null)
            proxy = HttpConstants.makeHostPortExplicit(proxy, false);

        Entry found = null;
        int count = 0;
        for (Entry entry : _handlers)
        {
            if (!entry.matches(target, proxy, secure))
                continue;
            count++;
            if (!entry._active && (found == null || (!found._handler.isConnected() && entry._handler.isConnected())))
                found = entry;
        }
        if (found == null)
        {
            if (count >= Math.max(1, _context.getMaxConnectionsPerHost()))
                return null;
            found = new Entry(createHandler(target, proxy, secure), target, proxy, secure);
            _handlers.add(found);
        }
        found._active = true;
        prepareAssembler(found._handler, assembler);
        return found._handler;
    }

    private ServerConnectionHandler createHandler(String target, String proxy, boolean secure)
    {
        ServerConnectionHandler handler;
        if (secure)
            handler = new ServerConnectionHandlerSSL(_runner, _context, target, proxy);
        else
            handler = new ServerConnectionHandler(_runner, _context, target, proxy);
        handler.setBodyParserPool(_body_parsers);
        if (_conn_listener != null)
            handler.addConnectionListener(_conn_listener);
        if (_txn_listener != null)
            handler.addTransactionListener(_txn_listener);
        return handler;
    }

    /**
     * Gives the handler the assembler for the request: one over data sources (with its redirect
     * and authentication interceptors, made once per handler) or one over filters.
     */
    private void prepareAssembler(ServerConnectionHandler handler, DataSourceAssembler assembler)
    {
        if (assembler == null)
        {
            if (!(handler.getAssembler() instanceof FilterAssembler))
                handler.setAssembler(new FilterAssembler());
            return;
        }
        if (handler.getAssembler() instanceof HttpAssemblerAdapter)
        {
            ((HttpAssemblerAdapter) handler.getAssembler()).setAssembler(assembler);
            return;
        }
        Entry entry = find(handler);
        if (entry != null && entry._adapter != null)
        {
            entry._adapter.setAssembler(assembler);
            handler.setAssembler(entry._adapter);
            return;
        }
        HttpAssemblerAdapter adapter = new HttpAssemblerAdapter(assembler);
        if (entry != null)
            entry._adapter = adapter;
        handler.setAssembler(adapter);
        if (_dynamic_redirects)
            handler.addInterceptor(new RedirectInterceptor(adapter));
        if (_server_authentication != null)
        {
            handler.addAuthenticator(new BasicAuthenticationInterceptor(adapter, _server_authentication, false));
            handler.addAuthenticator(new DigestAuthenticationInterceptor(adapter, _server_authentication, false));
        }
        if (handler.isProxied())
        {
            AuthenticationStateRegistry proxy_state = getProxyAuthentication();
            if (proxy_state != null)
                handler.addInterceptor(new BasicAuthenticationInterceptor(adapter, proxy_state, true));
        }
    }

    private AuthenticationStateRegistry getProxyAuthentication()
    {
        if (_proxy_authentication == null)
        {
            ProxyAuthenticationStateFactory factory = _context.getProxyAuthenticationStateFactory();
            if (factory != null)
                _proxy_authentication = factory.createProxyAuthenticationState();
        }
        return _proxy_authentication;
    }

    /**
     * Takes back a connection whose transaction has ended. A connection that cannot be reused
     * (closed by the server with a close still pending) is dropped.
     */
    public void returnHandler(ServerConnectionHandler handler)
    {
        Entry entry = find(handler);
        if (entry == null)
            return;
        entry._active = false;
    }

    /**
     * Drops a connection from the pool (it is not closed).
     */
    public void discardHandler(ServerConnectionHandler handler)
    {
        Entry entry = find(handler);
        if (entry != null)
            _handlers.remove(entry);
    }

    /**
     * Drops the connection from the pool if it is idle.
     *
     * @return true if it was dropped
     */
    public boolean discardIfInactive(ChannelConnectionHandler handler)
    {
        for (Iterator<Entry> i = _handlers.iterator(); i.hasNext();)
        {
            Entry entry = i.next();
            if (entry._handler == handler)
            {
                if (entry._active)
                    return false;
                i.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Closes all connections. With caching the handlers are kept (closed) for reuse; otherwise the
     * pool is emptied.
     */
    public void closeAll(boolean cache)
    {
        List<Entry> entries = new ArrayList<Entry>(_handlers);
        for (Entry entry : entries)
            closeEntry(entry);
        if (!cache)
            _handlers.clear();
    }

    /**
     * Closes the connections that carry a transaction.
     *
     * @param cache true to keep the closed handlers for reuse
     */
    public void closeActiveHandlers(boolean cache)
    {
        List<Entry> entries = new ArrayList<Entry>(_handlers);
        for (Entry entry : entries)
        {
            if (!entry._active)
                continue;
            closeEntry(entry);
            if (!cache)
                _handlers.remove(entry);
        }
    }

    /**
     * Closes the idle connections to a server.
     *
     * @param cache true to keep the closed handlers for reuse
     */
    public void closeIdleHandlers(String host_port, boolean cache)
    {
        List<Entry> entries = new ArrayList<Entry>(_handlers);
        for (Entry entry : entries)
        {
            if (entry._active || !entry._target.equals(host_port))
                continue;
            closeEntry(entry);
            if (!cache)
                _handlers.remove(entry);
        }
    }

    private void closeEntry(Entry entry)
    {
        try
        {
            entry._handler.close();
        }
        catch (RuntimeException re)
        {
            Debug.log.out("ServerConnectionHandlerPool - error closing " + entry._handler, re);
        }
        entry._active = false;
    }

    private Entry find(ServerConnectionHandler handler)
    {
        for (Entry entry : _handlers)
        {
            if (entry._handler == handler)
                return entry;
        }
        return null;
    }

    /**
     * Returns the number of connections kept.
     */
    public int size()
    {
        return _handlers.size();
    }

    private static final class Entry
    {
        Entry(ServerConnectionHandler handler, String target, String proxy, boolean secure)
        {
            _handler = handler;
            _target = target;
            _proxy = proxy;
            _secure = secure;
        }

        boolean matches(String target, String proxy, boolean secure)
        {
            if (_secure != secure || !_target.equals(target))
                return false;
            return (_proxy == null) ? proxy == null : _proxy.equals(proxy);
        }

        final ServerConnectionHandler _handler;
        final String _target;
        final String _proxy;
        final boolean _secure;
        boolean _active = false;
        HttpAssemblerAdapter _adapter;
    }

    private final IOChannelRunner _runner;
    private final NetworkContext _context;
    private final ConnectionListener _conn_listener;
    private final UserState _state;
    private TransactionListener _txn_listener;
    private boolean _dynamic_redirects = false;
    private AuthenticationStateRegistry _server_authentication;
    private AuthenticationStateRegistry _proxy_authentication;
    private final BodyParserPool _body_parsers = new BodyParserPool();
    private final List<Entry> _handlers = new ArrayList<Entry>();
}
