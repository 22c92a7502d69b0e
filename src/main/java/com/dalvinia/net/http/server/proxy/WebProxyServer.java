package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.io.IOChannelRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP proxy server, as used by the recorder. Each client connection is served by its own
 * thread; requests are passed to the servers over {@link com.dalvinia.net.http.io.ServerConnectionHandler}s
 * driven by one I/O runner, whose transaction events tell listeners what passes. Intercepts may
 * answer requests in the proxy itself. A secure server takes CONNECT requests and speaks TLS with
 * the client itself (with a certificate issued for the host), so that the requests inside can be
 * seen; a plain server tunnels CONNECT requests without looking into them.
 */
public class WebProxyServer
{
    public WebProxyServer(String name, NetworkContext context, ProxyIntercept intercepts)
    {
        _name = name;
        _context = context;
        _intercepts = intercepts;
    }

    public String getName()
    {
        return _name;
    }

    public NetworkContext getNetworkContext()
    {
        return _context;
    }

    ProxyIntercept getIntercepts()
    {
        return _intercepts;
    }

    /**
     * Sets whether the server decrypts the TLS connections it is asked to open (CONNECT).
     */
    public void setSecure(boolean secure)
    {
        _secure = secure;
    }

    public boolean isSecure()
    {
        return _secure;
    }

    /**
     * Returns the port the server listens on (the configured port while it is stopped).
     */
    public synchronized int getPort()
    {
        if (_server_socket != null && _server_socket.isBound())
            return _server_socket.getLocalPort();
        return _port;
    }

    /**
     * Sets the port to listen on when started; 0 picks a free port.
     */
    public synchronized void setPort(int port)
    {
        _port = port;
    }

    public synchronized boolean isRunning()
    {
        return _server_socket != null && !_server_socket.isClosed();
    }

    /**
     * Starts listening.
     *
     * @throws IOException if the port cannot be opened
     */
    public synchronized void start() throws IOException
    {
        if (isRunning())
            return;
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try
        {
            socket.bind(new InetSocketAddress(_port), BACKLOG);
        }
        catch (IOException ioe)
        {
            socket.close();
            throw ioe;
        }
        _server_socket = socket;
        _runner = new IOChannelRunner(_name + " server connections");
        _runner.start();
        final ServerSocket listening = socket;
        _listener_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                acceptConnections(listening);
            }
        }, _name + " listener on port " + socket.getLocalPort());
        _listener_thread.setDaemon(true);
        _listener_thread.start();
        if (_debug)
            Debug.log.out("WebProxyServer(" + _name + ") - listening on port " + socket.getLocalPort());
    }

    /**
     * Stops listening and closes all connections.
     */
    public void stop()
    {
        ServerSocket socket;
        IOChannelRunner runner;
        synchronized (this)
        {
            socket = _server_socket;
            runner = _runner;
            _server_socket = null;
            _runner = null;
            _listener_thread = null;
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
                Debug.log.out("WebProxyServer(" + _name + ") - error closing the server socket", ioe);
            }
        }
        closeClients();
        if (runner != null)
            runner.dispose();
    }

    /**
     * Drops all client connections (and their server connections), e.g. when recording starts or
     * stops; the server keeps listening.
     */
    public void reset()
    {
        closeClients();
    }

    private void closeClients()
    {
        List<ClientConnection> clients;
        synchronized (_clients)
        {
            clients = new ArrayList<ClientConnection>(_clients);
        }
        for (ClientConnection client : clients)
            client.close();
    }

    private void acceptConnections(ServerSocket socket)
    {
        while (!socket.isClosed())
        {
            Socket client;
            try
            {
                client = socket.accept();
            }
            catch (SocketException se)
            {
                break; // closed by stop()
            }
            catch (IOException ioe)
            {
                Debug.log.out("WebProxyServer(" + _name + ") - accept failed", ioe);
                continue;
            }
            IOChannelRunner runner;
            synchronized (this)
            {
                runner = _runner;
            }
            if (runner == null)
            {
                closeQuietly(client);
                break;
            }
            ClientConnection connection = new ClientConnection(this, client, runner);
            synchronized (_clients)
            {
                _clients.add(connection);
            }
            Thread thread = new Thread(connection, _name + " client " + client.getRemoteSocketAddress());
            thread.setDaemon(true);
            thread.start();
        }
    }

    void clientClosed(ClientConnection connection)
    {
        synchronized (_clients)
        {
            _clients.remove(connection);
        }
    }

    static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException ioe)
        {
            // nothing more to do
        }
    }

    // ---------------------------------------------------------------------------------------------
    //      Listeners
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds a listener to the connections to the servers.
     */
    public void addServerConnectionListener(ConnectionListener listener)
    {
        if (listener != null && !_server_connection_listeners.contains(listener))
            _server_connection_listeners.add(listener);
    }

    public void removeServerConnectionListener(ConnectionListener listener)
    {
        _server_connection_listeners.remove(listener);
    }

    /**
     * Adds a listener to the connections of the clients.
     */
    public void addConnectionListener(ConnectionListener listener)
    {
        if (listener != null && !_client_connection_listeners.contains(listener))
            _client_connection_listeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener)
    {
        _client_connection_listeners.remove(listener);
    }

    public void addWebProxyListener(WebProxyListener listener)
    {
        if (listener != null && !_proxy_listeners.contains(listener))
            _proxy_listeners.add(listener);
    }

    public void removeWebProxyListener(WebProxyListener listener)
    {
        _proxy_listeners.remove(listener);
    }

    List<ConnectionListener> getServerConnectionListeners()
    {
        return _server_connection_listeners;
    }

    List<ConnectionListener> getClientConnectionListeners()
    {
        return _client_connection_listeners;
    }

    void fireBeginTransaction(HttpTransaction txn)
    {
        for (WebProxyListener listener : _proxy_listeners)
        {
            try
            {
                listener.beginTransaction(txn);
            }
            catch (RuntimeException re)
            {
                Debug.log.out("WebProxyServer(" + _name + ") - listener failed", re);
            }
        }
    }

    void fireCreatedConnection(HttpTransaction txn)
    {
        for (WebProxyListener listener : _proxy_listeners)
        {
            try
            {
                listener.createdConnection(txn);
            }
            catch (RuntimeException re)
            {
                Debug.log.out("WebProxyServer(" + _name + ") - listener failed", re);
            }
        }
    }

    @Override
    public String toString()
    {
        return "WebProxyServer(" + _name + ", port " + getPort() + (_secure ? ", secure" : "") + ')';
    }

    private static final int BACKLOG = 128;

    private final String _name;
    private final NetworkContext _context;
    private final ProxyIntercept _intercepts;
    private volatile boolean _secure = false;
    private int _port = 0;
    private ServerSocket _server_socket;
    private IOChannelRunner _runner;
    private Thread _listener_thread;
    private final List<ClientConnection> _clients = new ArrayList<ClientConnection>();
    private final List<ConnectionListener> _server_connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<ConnectionListener> _client_connection_listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<WebProxyListener> _proxy_listeners = new CopyOnWriteArrayList<WebProxyListener>();

    public static boolean _debug = DebugProperties.getDebugState("WebProxyServer.progress");
}
