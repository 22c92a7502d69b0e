/*
 * Serves one client socket of the web proxy: run loops reading requests with readRequest and
 * passing each to handle until the client closes, a request cannot be parsed or an exchange ends
 * keep-alive. handle answers from the server's intercepts or forwards the transaction to a
 * ServerConnectionHandler kept per scheme and target and driven by the shared IOChannelRunner. It
 * then blocks in send on this object's monitor until the transaction listener calls finished.
 * CONNECT either switches the client socket to TLS, so later requests are read decrypted, or
 * relays raw bytes both ways. close is shared by all these paths and ends the socket, any tunnel
 * and every server connection.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.BodyParser;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.ByteArrayBuffer;

import javax.net.ssl.SSLSocket;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One client connection of a {@link WebProxyServer}: reads the client's requests, answers them
 * from the intercepts or passes them to their servers, and writes the responses back.
 */
final class ClientConnection implements ChannelConnectionHandler, Runnable
{
    /**
     * The socket is not touched until run; the runner is shared with the server connection
     * handlers this client creates, which are also closed on it.
     */
    ClientConnection(WebProxyServer server, Socket socket, IOChannelRunner runner)
    {
        _server = server;
        _socket = socket;
        _runner = runner;
    }

    @Override
    public void run()
    {
        // Listeners hear initiated and then opened before any byte is read; they hear closed once,
        // in the finally block.
        for (ConnectionListener l : _server.getClientConnectionListeners())
            l.connectionInitiated(this);
        for (ConnectionListener l : _server.getClientConnectionListeners())
            l.connectionOpened(this);
        Throwable failure = null;
        try
        {
            _in = _socket.getInputStream();
            _out = _socket.getOutputStream();
            // Each pass serves one request; _closed is volatile, so a close from another thread is
            // seen here after the current request.
            while (!_closed)
            {
                HttpRequest request;
                try
                {
                    request = readRequest();
                }
                catch (ParsingException pe)
                {
                    // A malformed request gets a 400 with the parser's message and ends the
                    // connection, as the rest of the stream can no longer be split into requests.
                    writeResponse(HttpResponseFactory.createTextResponse(400, "Bad Request", pe.getMessage()), null);
                    break;
                }
                // Null means the client closed cleanly between requests.
                if (request == null)
                    break;
                if (!handle(request))
                    break;
            }
        }
        catch (IOException ioe)
        {
            // An IOException after close is the expected result of closing the socket under a
            // blocked read, so it is not reported as a failure.
            if (!_closed)
                failure = ioe;
        }
        catch (RuntimeException re)
        {
            Debug.log.out("WebProxyServer(" + _server.getName() + ") - error serving " + this, re);
            failure = re;
        }
        finally
        {
            // close runs before clientClosed and the listeners, so they see the sockets already
            // shut; the error passed on is a NetworkError only when a failure was caught.
            close();
            _server.clientClosed(this);
            com.aldelix.util.Error error = (failure == null) ? null
                : new NetworkError("Client connection failed: " + failure.getMessage(), failure);
            for (ConnectionListener l : _server.getClientConnectionListeners())
                l.connectionClosed(this, error);
        }
    }

    /**
     * Closes the client connection and its server connections.
     */
    void close()
    {
        // The flag changes under this object's lock, and notifyAll wakes a send blocked in wait,
        // which then sees _closed and throws; a second call returns here and does nothing.
        synchronized (this)
        {
            if (_closed)
                return;
            _closed = true;
            notifyAll();
        }
        WebProxyServer.closeQuietly(_socket);
        if (_tunnel != null)
            WebProxyServer.closeQuietly(_tunnel);
        final List<ServerConnectionHandler> servers;
        // The map is copied and cleared under its own lock so getServerConnection cannot hand out
        // these handlers again; they are closed later on the runner, not on this thread.
        synchronized (_servers)
        {
            servers = new ArrayList<ServerConnectionHandler>(_servers.values());
            _servers.clear();
        }
        if (!servers.isEmpty())
        {
            _runner.invoke(new Runnable()
            {
                @Override
                public void run()
                {
                    for (ServerConnectionHandler handler : servers)
                        handler.close();
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    //      Requests
    // ---------------------------------------------------------------------------------------------

    /**
     * Reads the next request, or returns null when the client has closed the connection.
     */
    private HttpRequest readRequest() throws IOException
    {
        // A fresh parser is used for each request, with raw content preserved.
        Http1xRequestParser parser = new Http1xRequestParser();
        parser.setPreserveRawContent(true);
        boolean continued = false;
        while (true)
        {
            // Bytes left in _pending from an earlier read are parsed first, so a request that
            // arrived in the same read as the previous one is not lost.
            if (_pending.hasRemaining())
            {
                parser.parseData(_pending);
                if (parser.isComplete())
                    return parser.peekRequest();
                // continued keeps the Expect check to one time per request, made as soon as the
                // headers are complete and before the body is read.
                if (!continued && parser.isHeaderComplete())
                {
                    // a client that waits for leave to send its body gets it at once
                    String expect = parser.peekRequest().getHeaders().getHeaderValueByID(HeaderID.EXPECT);
                    if (expect != null && expect.toLowerCase(Locale.ENGLISH).contains("100-continue"))
                    {
                        _out.write(CONTINUE);
                        _out.flush();
                    }
                    continued = true;
                }
            }
            // Each read reuses _buffer, and _pending then wraps just the n new bytes.
            int n = _in.read(_buffer);
            if (n < 0)
            {
                // End of stream before any byte of a request is a normal close; in the middle of a
                // request it is an error.
                if (!parser.isStarted())
                    return null;
                throw new IOException("client closed the connection during a request");
            }
            _pending = ByteBuffer.wrap(_buffer, 0, n);
        }
    }

    /**
     * Serves one request.
     *
     * @return true if the connection stays open for another request
     */
    private boolean handle(HttpRequest request) throws IOException
    {
        // CONNECT is handled apart because it changes what the socket carries afterwards.
        RequestLine line = request.getRequestLine();
        if (line.getMethod() == HttpRequestMethod.CONNECT)
            return handleConnect(request);

        // Inside a TLS tunnel requests carry only a path, so they are accepted; outside one only
        // requests with the full URL in the request line are served.
        boolean secure = _tls;
        if (!secure && !line.isProxified())
        {
            // a request for the proxy itself, not one to pass on
            writeResponse(HttpResponseFactory.createTextResponse(400, "Bad Request",
                                                                 "This is a proxy server; send requests with the full URL."), request);
            return false;
        }
        String target = findTarget(request, secure);
        if (target == null)
        {
            writeResponse(HttpResponseFactory.createTextResponse(400, "Bad Request", "No host in request"), request);
            return false;
        }
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(request);
        txn.setSecure(secure);

        // An intercept may answer by itself, return null to have the request forwarded and
        // recorded, or return HostPassThroughIntercept.PASS_THROUGH to have it forwarded without
        // recording.
        ProxyIntercept intercepts = _server.getIntercepts();
        HttpResponse intercepted = (intercepts == null) ? null : intercepts.getResponse(request, secure);
        if (intercepted != null && intercepted != HostPassThroughIntercept.PASS_THROUGH)
        {
            writeResponse(intercepted, request);
            return keepAlive(request, intercepted);
        }
        // record also decides which server connection is used and whether server connection
        // listeners are attached to it.
        boolean record = (intercepted == null);
        if (record)
            _server.fireBeginTransaction(txn);

        String url = getUrl(request, secure, target);
        ServerConnectionHandler handler = getServerConnection(target, secure, url, record, txn);
        // send blocks this thread until the server side completes or fails the transaction.
        Outcome outcome = send(handler, txn);
        // No response means failure: the client gets a 502 with the error's description, or
        // "connection closed" when no error was given, and the connection ends.
        if (outcome._response == null)
        {
            String description = (outcome._error != null) ? outcome._error.getDescription() : "connection closed";
            writeResponse(HttpResponseFactory.createTextResponse(502, "Bad Gateway",
                                                                 "Unable to get " + url + ": " + description), request);
            return false;
        }
        writeResponse(outcome._response, request);
        return keepAlive(request, outcome._response);
    }

    /**
     * Returns the explicit host:port of the server of the request.
     */
    private String findTarget(HttpRequest request, boolean secure)
    {
        // Sources in order: the host of the request URL, then the Host header, then the target of
        // the tunnel this connection opened; e.g. a tunnelled "GET /a" with no Host header goes to
        // _tunnel_target, which handleConnect already made explicit.
        String host_port = request.getRequestLine().getUrl().getHostPort();
        if (host_port == null || host_port.length() == 0)
            host_port = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
        if ((host_port == null || host_port.trim().length() == 0) && _tunnel_target != null)
            return _tunnel_target;
        if (host_port == null || host_port.trim().length() == 0)
            return null;
        return HttpConstants.makeHostPortExplicit(host_port.trim(), secure);
    }

    /**
     * An absolute request URI is already the full URL; otherwise it is built from the Host header,
     * or, when that is missing, from the scheme prefix, the target and the path.
     */
    private String getUrl(HttpRequest request, boolean secure, String target)
    {
        if (request.getRequestLine().isProxified())
            return request.getRequestLine().getUri();
        if (request.getHeaders().findHeaderByID(HeaderID.HOST) >= 0)
            return request.getFullURL(secure);
        return (secure ? HttpConstants.HTTPS_PROTOCOL : HttpConstants.HTTP_PROTOCOL) + target
            + request.getRequestLine().getUri();
    }

    private ServerConnectionHandler getServerConnection(String target, boolean secure, String url, boolean record,
                                                        HttpTransaction txn)
    {
        // One handler per scheme and target; pass-through traffic gets its own handler under a
        // "#pass" key, so recorded and unrecorded requests to the same host never share a server
        // connection.
        String key = (secure ? HttpConstants.HTTPS_PROTOCOL : HttpConstants.HTTP_PROTOCOL) + target + (record ? "" : "#pass");
        ServerConnectionHandler handler;
        boolean created = false;
        synchronized (_servers)
        {
            handler = _servers.get(key);
            if (handler == null)
            {
                // The upstream proxy is chosen by host and URL only when the handler is created;
                // later requests with the same key reuse that choice.
                String proxy = _server.getNetworkContext().getProxyFor(HostHeaderParser.getHost(target), url);
                if (proxy != null)
                    proxy = HttpConstants.makeHostPortExplicit(proxy, false);
                if (secure)
                    handler = new ServerConnectionHandlerSSL(_runner, _server.getNetworkContext(), target, proxy);
                else
                    handler = new ServerConnectionHandler(_runner, _server.getNetworkContext(), target, proxy);
                // The assembler is told whether an upstream proxy is in use. _listener is what
                // completes send; listeners added through addTransactionListener are attached too,
                // and server connection listeners only for recorded traffic.
                handler.setAssembler(new ForwardingAssembler(proxy != null));
                handler.addTransactionListener(_listener);
                for (TransactionListener l : _transaction_listeners)
                    handler.addTransactionListener(l);
                if (record)
                {
                    for (ConnectionListener l : _server.getServerConnectionListeners())
                        handler.addConnectionListener(l);
                }
                _servers.put(key, handler);
                created = true;
            }
        }
        // A new handler, or one that must reopen, is reported as a created connection for recorded
        // traffic; this is done outside the map lock.
        if (record && (created || handler.requiresReopen()))
            _server.fireCreatedConnection(txn);
        return handler;
    }

    /**
     * _waiting is set before the request is submitted, so finished can match a response that comes
     * back at once; the runner does the I/O while this thread waits in one-second slices, also
     * checking _closed.
     */
    private Outcome send(final ServerConnectionHandler handler, final HttpTransaction txn) throws IOException
    {
        Outcome outcome = new Outcome(txn);
        _waiting = outcome;
        _runner.invoke(new Runnable()
        {
            @Override
            public void run()
            {
                handler.sendRequest(txn);
            }
        });
        synchronized (this)
        {
            while (!outcome._done && !_closed)
            {
                try
                {
                    wait(1000);
                }
                catch (InterruptedException ie)
                {
                    // The interrupt flag is restored before the wait is given up as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for " + txn);
                }
            }
        }
        _waiting = null;
        // Only a close can end the wait with the outcome still undone.
        if (!outcome._done)
            throw new IOException("client connection closed");
        return outcome;
    }

    /**
     * Runs on the runner through _listener; an event for a transaction other than the awaited one,
     * or one arriving after the first answer, is dropped, so the first completion or failure wins.
     */
    private synchronized void finished(HttpTransaction txn, HttpResponse response, com.aldelix.util.Error error)
    {
        Outcome outcome = _waiting;
        if (outcome == null || outcome._txn != txn || outcome._done)
            return;
        outcome._response = response;
        outcome._error = error;
        outcome._done = true;
        notifyAll();
    }

    /**
     * The fields are written in finished and read in send, both under the ClientConnection
     * monitor.
     */
    private static final class Outcome
    {
        Outcome(HttpTransaction txn)
        {
            _txn = txn;
        }

        final HttpTransaction _txn;
        HttpResponse _response;
        com.aldelix.util.Error _error;
        boolean _done;
    }

    /** Hears the end of the transactions of this client's server connections. */
    private final TransactionListener _listener = new TransactionListener()
    {
        @Override
        public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
        }

        @Override
        public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
        }

        @Override
        public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
        }

        @Override
        public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // The response is taken from the handler that completed the transaction.
            finished(txn, ((ServerConnectionHandler) handler).peekResponse(), null);
        }

        @Override
        public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
                                       com.aldelix.util.Error error)
        {
            finished(txn, null, error);
        }

        @Override
        public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
        {
        }
    };

    // ---------------------------------------------------------------------------------------------
    //      Responses
    // ---------------------------------------------------------------------------------------------

    /**
     * Writes the response as received; a body kept only decoded is written as plain content.
     */
    private void writeResponse(HttpResponse response, HttpRequest request) throws IOException
    {
        // A body that still has its raw bytes goes out unchanged with the original headers; if
        // only decoded content is kept, the headers are rewritten to match it. A negative body
        // length counts as zero.
        HeaderSet headers = response.getHeaders();
        MessageBody body = response.getBody();
        byte[] body_bytes = null;
        int body_length = 0;
        if (body != null && body.peekBytes() != null)
        {
            body_bytes = body.peekBytes();
            body_length = Math.max(body.getLength(), 0);
        }
        else if (body != null)
        {
            ByteArrayBuffer content = response.getContent();
            if (content != null)
            {
                body_bytes = content.peekByteArray();
                body_length = content.getDataLength();
                headers = plainContentHeaders(headers, body_length);
            }
        }
        // Start line, headers and body are gathered in one buffer sized for all three, then
        // written in one call and flushed.
        ByteArrayBuffer out = new ByteArrayBuffer(response.getStartLine().getLengthWithLineTerminators()
            + headers.getLength() + body_length);
        out.addBytes(response.getStartLine().peekBytes(), 0, response.getStartLine().getLengthWithLineTerminators());
        out.addBytes(headers.peekBytes(), 0, headers.getLength());
        if (body_bytes != null && body_length > 0)
            out.addBytes(body_bytes, 0, body_length);
        _out.write(out.peekByteArray(), 0, out.getDataLength());
        _out.flush();
    }

    /**
     * Transfer-Encoding, Content-Encoding and Content-Length are dropped and one Content-Length of
     * the plain size is added; e.g. a chunked gzip body kept decoded as 1200 bytes goes out with
     * just "Content-Length: 1200".
     */
    private static HeaderSet plainContentHeaders(HeaderSet headers, int length)
    {
        List<Integer> remove = new ArrayList<Integer>();
        for (int i = 0; i < headers.getNumberHeaders(); i++)
        {
            HeaderID id = headers.getHeaderType(i);
            if (id == HeaderID.TRANSFER_ENCODING || id == HeaderID.CONTENT_ENCODING || id == HeaderID.CONTENT_LENGTH)
                remove.add(Integer.valueOf(i));
        }
        List<Header> add = new ArrayList<Header>(1);
        add.add(new Header(HeaderID.CONTENT_LENGTH, String.valueOf(length)));
        return HeaderSet.createHeaderSet(headers, add, remove);
    }

    /**
     * Tests whether the client connection may carry another request after this exchange.
     */
    private static boolean keepAlive(HttpRequest request, HttpResponse response)
    {
        // "close" in the client's Connection or Proxy-Connection header ends the connection; an
        // HTTP/1.0 client also needs an explicit "keep-alive" in one of them; "close" in the
        // response's Connection header ends it too.
        HeaderSet request_headers = request.getHeaders();
        String connection = lower(request_headers.getCanonicalHeaderValueByID(HeaderID.CONNECTION));
        String proxy_connection = lower(request_headers.getCanonicalHeaderValueByID(HeaderID.PROXY_CONNECTION));
        if (connection.contains("close") || proxy_connection.contains("close"))
            return false;
        if (HttpConstants.HTTP_VERSION_10.equalsIgnoreCase(request.getRequestLine().getVersion())
            && !connection.contains("keep-alive") && !proxy_connection.contains("keep-alive"))
            return false;
        HeaderSet response_headers = response.getHeaders();
        if (lower(response_headers.getCanonicalHeaderValueByID(HeaderID.CONNECTION)).contains("close"))
            return false;
        int status = response.getStatusLine().getStatusCode();
        // A response with a body must be chunked or carry a Content-Length, or its end is marked
        // only by closing; e.g. a 200 with neither returns false, while a 304 or the answer to a
        // HEAD keeps the connection.
        boolean bodyless = request.getRequestLine().getMethod() == HttpRequestMethod.HEAD || status == 204
            || status == 304 || (status >= 100 && status < 200);
        if (!bodyless && !BodyParser.isChunked(response_headers) && BodyParser.getContentLength(response_headers) < 0)
            return false;
        return true;
    }

    /**
     * Null becomes an empty string, so the contains tests above need no null checks.
     */
    private static String lower(String value)
    {
        return (value == null) ? "" : value.toLowerCase(Locale.ENGLISH);
    }

    // ---------------------------------------------------------------------------------------------
    //      CONNECT
    // ---------------------------------------------------------------------------------------------

    /**
     * Opens a tunnel: a secure server speaks TLS with the client itself, so the requests inside
     * are served like others; a plain server relays the bytes to the server unseen.
     */
    private boolean handleConnect(HttpRequest request) throws IOException
    {
        // The CONNECT URI is host:port; the port is made explicit with the secure default.
        String target = HttpConstants.makeHostPortExplicit(request.getRequestLine().getUri(), true);
        // A secure server not yet in TLS answers 200 and then handshakes as the server over the
        // same socket; bytes already read past the CONNECT are given to the SSL socket as its
        // first input so the client's handshake bytes are not lost.
        if (_server.isSecure() && !_tls)
        {
            _out.write(CONNECTION_ESTABLISHED);
            _out.flush();
            byte[] consumed = new byte[_pending.remaining()];
            _pending.get(consumed);
            SSLSocket ssl = (SSLSocket) ServerCredentials.getInstance()
                .getSocketFactory(HostHeaderParser.getHostAddress(target))
                .createSocket(_socket, new ByteArrayInputStream(consumed), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            // From here run's loop reads decrypted requests, and handle treats them as secure with
            // _tunnel_target as the fallback target.
            _socket = ssl;
            _in = ssl.getInputStream();
            _out = ssl.getOutputStream();
            _tls = true;
            _tunnel_target = target;
            return true;
        }
        // A plain server, or a CONNECT sent inside a TLS tunnel, is relayed raw; returning false
        // ends run's loop once the relay is over.
        relayTunnel(target);
        return false;
    }

    private void relayTunnel(String target) throws IOException
    {
        String host = HostHeaderParser.getHostAddress(target);
        int port = HostHeaderParser.getPort(target, true);
        String proxy = _server.getNetworkContext().getProxyFor(HostHeaderParser.getHost(target), HttpConstants.HTTPS_PROTOCOL + target + '/');
        Socket upstream = new Socket();
        // The upstream socket is stored before connecting, so close can also end a connect or a
        // relay in progress.
        _tunnel = upstream;
        try
        {
            // The connection goes straight to the target or to the upstream proxy, which is then
            // asked to CONNECT, with a 30-second timeout either way; on failure the client gets a
            // 502 and the error goes up to run.
            if (proxy == null)
            {
                upstream.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            }
            else
            {
                upstream.connect(new InetSocketAddress(HostHeaderParser.getHostAddress(proxy),
                                                       HostHeaderParser.getPort(proxy, false)), CONNECT_TIMEOUT_MS);
                openProxyTunnel(upstream, target);
            }
        }
        catch (IOException ioe)
        {
            writeResponse(HttpResponseFactory.createTextResponse(502, "Bad Gateway",
                                                                 "Unable to connect to " + target + ": " + ioe.getMessage()), null);
            throw ioe;
        }
        // The client gets its 200 only once the upstream side is ready.
        _out.write(CONNECTION_ESTABLISHED);
        _out.flush();
        final OutputStream to_server = upstream.getOutputStream();
        // Bytes the client sent right after the CONNECT and already read into _pending go to the
        // server first.
        if (_pending.hasRemaining())
        {
            to_server.write(_pending.array(), _pending.arrayOffset() + _pending.position(), _pending.remaining());
            _pending.position(_pending.limit());
        }
        final InputStream from_client = _in;
        // Client-to-server copying runs on a daemon thread; when the client stops sending, the
        // upstream output is half-closed so the server sees the end, and if that fails the socket
        // is closed.
        Thread client_to_server = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                copy(from_client, to_server);
                try
                {
                    upstream.shutdownOutput();
                }
                catch (IOException ioe)
                {
                    WebProxyServer.closeQuietly(upstream);
                }
            }
        }, Thread.currentThread().getName() + " tunnel");
        client_to_server.setDaemon(true);
        client_to_server.start();
        // Server-to-client copying runs on this thread; when it ends, close shuts both sockets,
        // which also ends the other thread's copy.
        copy(upstream.getInputStream(), _out);
        close();
    }

    private static void openProxyTunnel(Socket upstream, String target) throws IOException
    {
        // The reply is read one byte at a time up to the blank line, so no tunnelled byte is taken
        // from the stream; more than 65536 bytes of reply is refused. Any 2xx status opens the
        // tunnel, e.g. "HTTP/1.1 200 Connection established" gives parts[1] = "200".
        String connect = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n";
        OutputStream out = upstream.getOutputStream();
        out.write(connect.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = upstream.getInputStream();
        StringBuilder response = new StringBuilder();
        while (!response.toString().endsWith("\r\n\r\n"))
        {
            int b = in.read();
            if (b < 0)
                throw new IOException("proxy closed the connection");
            response.append((char) b);
            if (response.length() > 65536)
                throw new IOException("invalid proxy response");
        }
        String status = response.substring(0, response.indexOf("\r\n"));
        String[] parts = status.split(" +");
        if (parts.length < 2 || !parts[1].startsWith("2"))
            throw new IOException("proxy refused tunnel: " + status);
    }

    private static void copy(InputStream in, OutputStream out)
    {
        // Each chunk is flushed at once so nothing waits in the stream; end of input ends the copy
        // normally, and an IOException on either side ends it quietly.
        byte[] buffer = new byte[16 * 1024];
        try
        {
            int n;
            while ((n = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
        catch (IOException ioe)
        {
            // one side closed; the tunnel ends
        }
    }

    // ---------------------------------------------------------------------------------------------
    //      ChannelConnectionHandler
    // ---------------------------------------------------------------------------------------------

    @Override
    public void addTransactionListener(TransactionListener listener)
    {
        // Listeners are kept for handlers created later and added to those already open, under the
        // same _servers lock that getServerConnection uses.
        synchronized (_servers)
        {
            _transaction_listeners.add(listener);
            for (ServerConnectionHandler handler : _servers.values())
                handler.addTransactionListener(listener);
        }
    }

    @Override
    public void removeTransactionListener(TransactionListener listener)
    {
        synchronized (_servers)
        {
            _transaction_listeners.remove(listener);
            for (ServerConnectionHandler handler : _servers.values())
                handler.removeTransactionListener(listener);
        }
    }

    /**
     * Connection listeners are not kept here; the server's own lists are used instead.
     */
    @Override
    public void addConnectionListener(ConnectionListener listener)
    {
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener)
    {
    }

    @Override
    public String toString()
    {
        // The TLS part shows only after a CONNECT has switched the socket to TLS.
        return "client " + _socket.getRemoteSocketAddress() + (_tls ? " (TLS " + _tunnel_target + ')' : "");
    }

    private static final byte[] CONNECTION_ESTABLISHED =
        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] CONTINUE = "HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final WebProxyServer _server;
    private final IOChannelRunner _runner;
    private Socket _socket;
    private Socket _tunnel;
    private InputStream _in;
    private OutputStream _out;
    /**
     * True once a CONNECT has replaced the client socket and streams with TLS ones.
     */
    private boolean _tls = false;
    private String _tunnel_target;
    /**
     * Volatile because close may run on another thread while run is reading.
     */
    private volatile boolean _closed = false;
    /**
     * The one transaction this connection is waiting for; requests are served one at a time.
     */
    private volatile Outcome _waiting;
    private final byte[] _buffer = new byte[32 * 1024];
    /**
     * Starts empty so the first readRequest goes straight to a read.
     */
    private ByteBuffer _pending = ByteBuffer.allocate(0);
    private final Map<String, ServerConnectionHandler> _servers = new HashMap<String, ServerConnectionHandler>();
    private final List<TransactionListener> _transaction_listeners = new ArrayList<TransactionListener>();
}
