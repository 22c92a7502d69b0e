package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.AuthenticationError;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.ProxyConnectionEndPoint;
import com.dalvinia.net.UnexpectedConnectionCloseError;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.BodyParserPool;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParserListener;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages a single TCP connection for an HTTP stream.  This handler
 * contains an HTTP parser and assembler which process an "end" of an HTTP
 * connection (i.e. the client side or server side).  For server connection
 * handlers, in general, the parser and assembler run in opposite states at any
 * given time; however, this is not necessarily the case.  The protocol
 * specifies that new requests should not be sent over the connection until the
 * previous request has finished, but it is possible for an earlier response to
 * finish being received after the next request has already been sent.  To
 * accommodate this situation, the assembler runs to completion before getting a
 * new message from the client, so that even in this case, it will behave as if
 * the assembler and parser run in opposite states.  Therefore, there is
 * always at most 1 message being processed.
 */
public class ServerConnectionHandler
    extends BaseChannelConnectionHandler
    implements ConnectionState  {
    // **************************************************************************
    //      Constructors
    // **************************************************************************

    public ServerConnectionHandler(IOChannelRunner runner,
                                   NetworkContext ctx,
                                   String host_port,
                                   String proxy_host_port) {
        _host_port = host_port;
        _proxy_host_port = proxy_host_port;
        _network_context = ctx;
        if (proxy_host_port == null) {
            // With a proxy, the channel connects to the proxy address while _host_port keeps the
            // target server.
            _channel_handler = createChannelHandler(runner, host_port);
        } else {
            _channel_handler = createChannelHandler(runner, proxy_host_port);
        }

        //
        // Let the network context control the caching mechanism.
        //
        _parser.setPreserveRawContent(ctx.willPreserveRawContent());
        // Replaced by a dispatcher that still includes this listener once
        // addResponseParserListener is called.
        _parser.setParserListener(_content_optimizer);

        // Read once here and applied to each request in sendRequest().
        _transaction_timeout_ms = ctx.getSocketTimeout();

        // Must run after the channel handler and parser are configured, since it resets the
        // parser.
        init();
    }

    // **************************************************************************
    //      Methods - Network Context
    // **************************************************************************

    /**
     * Retrieves the <code>NetworkContext</code> that this connection handler is
     * using.
     */
    public NetworkContext getNetworkContext() {
        return _network_context;
    }

    // **************************************************************************
    //      Methods - Server Name/Port Retrieval
    // **************************************************************************

    /**
     * Tests whether or not this connection handler is connected to the
     * specified host name (not necessarily the same as the host name of this
     * connection handler).
     * @param host_port <code>String</code> representing the host name and port
     * where the connection handler is attempting to or has established a
     * connection.
     * @see #getHostPort
     * @see #getProxyHostPort
     * @see #isProxied
     */
    public boolean isHostPort(String host_port) {
        // Compares against the target server, not the proxy. A null argument throws
        // NullPointerException.
        return host_port.equals(_host_port);
    }

    /**
     * Retrieves the host name and port where this connection handler attempts
     * to connect.  If {@link #getProxyHostPort} is not <code>null</code> and
     * non-empty, then this is the host name of the proxy server that the
     * connection handler attemps to connect to; otherwise, this is the host
     * name of the actual server.
     * @see #getProxyHostPort
     * @see #isProxied
     * @see #isHostPort
     */
    public String getHostPort() {
        return _host_port;
    }

    /**
     * Retrieves the host name and port of the proxy server that this
     * connection handler connects to.  If this handler connects directly to the
     * server (rather than first making the connection to a proxy server), then
     * this <code>null</code> (or empty) is returned.
     * @see #isHostPort
     * @see #isProxied
     * @see #getHostPort
     */
    public String getProxyHostPort() {
        return _proxy_host_port;
    }

    // **************************************************************************
    //      Methods - Proxying
    // **************************************************************************

    /**
     * Tests whether or not this connection handler is attempting to communicate
     * through a proxy server.  If this method returns true, then
     * {@link #getProxyHostPort} should be used when connection information is
     * requested.  If this method returns false, then {@link #getHostPort}
     * should be used instead.
     * @see #isHostPort
     * @see #getProxyHostPort
     * @see #getHostPort
     */
    public final boolean isProxied() {
        // Only null means a direct connection; an empty string still counts as proxied.
        if (_proxy_host_port != null) {
            return true;
        } else {
            return false;
        }
    }

    // **************************************************************************
    //      Methods - Response Access
    // **************************************************************************

    public HttpResponse peekResponse() {
        return _parser.peekResponse();
    }

    // **************************************************************************
    //      Methods - Initialization
    // **************************************************************************

    protected void init() {
        // Resets only per-transaction state. The queued transaction, the queued-close flag, the
        // notify flag and the interceptors survive.
        _current_txn = null;
        _txn_completed = false;

        _request_started = false;
        _request_in_progress = false;

        _response_in_progress = false;
        _parser.reset();

        if (_intercepted_responses != null) {
            _intercepted_responses.clear();
        }
    }

    // **************************************************************************
    //      Methods - Error Handling
    // **************************************************************************

    protected void handleConnectionTerminated(com.aldelix.util.Error error) {
        // Order matters: the transaction failure is reported while _current_txn is still set, and
        // the connection-closed notice follows. The cached end point is dropped because a new
        // channel may have a different one.
        fireTransactionFailed(_current_txn, error);
        resetConnectionAuthenticationState();
        dispatchConnectionClosed(error);
        _current_txn = null;
        _cached_end_point = null;
    }

    /**
     * Avoid calling
     * {@link com.aldelix.trainer.model.ConnectionListener#connectionClosed}
     * directly.  Use this method instead.
     */
    final void dispatchConnectionClosed(com.aldelix.util.Error error) {
        // The previous flag value is restored rather than cleared, so nested notifications do not
        // end an outer callback's deferral of close() and sendRequest().
        boolean was_in_notify = _in_notify;
        try {
            _in_notify = true;
            _conn_listener.connectionClosed(this, error);
        } finally {
            _in_notify = was_in_notify;
        }
    }

    protected void assumptionFailed(String msg, HttpTransaction txn) {
        // The extra state dump and stack trace are added only when detailed diagnostics are
        // enabled. Otherwise just the message is logged.
        if (VirtualUser._debug_detail_diagnostics) {
            StringWriter buf = new StringWriter(1024);
            PrintWriter out = new PrintWriter(buf);
            out.println(msg);
            if (txn != null) {
                dumpTransaction(out, 1, "Attempted to queue transaction", txn);
            }
            dumpState(out, 1);
            ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), 2, out);
            out.close();
            msg = buf.toString();
        }
        Debug.log.out(msg);
    }

    private void fireTransactionFailed(HttpTransaction txn, com.aldelix.util.Error error) {
        if (txn == null)
            return;

        // Every failure must carry an error; a null transaction is silently ignored above.
        assert (error != null);
        boolean was_in_notify = _in_notify;
        try {
            _in_notify = true;
            _txn_listener.transactionFailure(txn, this, error);
        } finally {
            _in_notify = was_in_notify;
        }
    }

    // **************************************************************************
    //      Methods - Closing the Connection
    // **************************************************************************

    /**
     * Drops the connection with the server, failing any queued transaction.
     * When called during an event callback, the close is deferred until the
     * channel handler services this connection.
     */
    public void close() {
        // The queued transaction is failed even when a close is already queued or deferred, so it
        // is never left waiting on a connection that is going away.
        if (_queued_txn != null) {
            HttpTransaction queued_txn = _queued_txn;
            _queued_txn = null;
            fireTransactionFailed(queued_txn, new ClientConnectionAbandonedError(null));
        }

        if (_close_queued)
            return;

        // Don't close connection if we're in an event callback
        if (_in_notify) {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.close() "+_channel_handler+" queuing close");
            }
            _close_queued = true;
            _channel_handler.requestService();
            return;
        }

        // This close was initiated locally
        if (_debug_progress) {
            Debug.log.out("ServerConnectionHandler.close() "+_channel_handler);
        }
        close(null);
    }

    /**
     * Internal closing routine that takes an error to notify the transaction/
     * connection listeners of the reason for the termination.
     */
    public void close(com.aldelix.util.Error error) {
        // A null error is replaced whenever tracing is on or a transaction is in progress, which
        // guarantees error is non-null in the trace below. With tracing off and no transaction,
        // listeners receive null.
        if (error == null && (_debug_progress || _current_txn != null)) {
            error = new ClientConnectionAbandonedError(null);
        }
        if (_debug_progress) {
            Debug.log.out("ServerConnectionHandler.close() "+_channel_handler.toString()+": "+error.getDescription(), error.getException());
        }
        Throwable exception = null;
        if (error != null)
            exception = error.getException();
        // The channel is closed without notification because handleConnectionTerminated reports
        // the termination itself. init() runs last so the failed transaction is still known while
        // listeners are notified.
        _channel_handler.closeWithoutNotification(exception);
        handleConnectionTerminated(error);
        init();
    }

    void resetConnectionAuthenticationState() {
        for (TransactionInterceptor interceptor : _interceptors) {
            interceptor.reset();
        }
    }

    // **************************************************************************
    //      Methods - Byte Counters
    // **************************************************************************

    public int getBytesWritten() {
        return _channel_handler.getBytesWritten();
    }

    public void resetBytesWritten() {
        _channel_handler.resetBytesWritten();
    }

    public int getBytesRead() {
        return _channel_handler.getBytesRead();
    }

    public void resetBytesRead() {
        _channel_handler.resetBytesRead();
    }

    @Override
    public String toString() {
        return _channel_handler.toString();
    }

    // **************************************************************************
    //      Inner Class - BaseChannelHandlerOwner Interface Implementation
    // **************************************************************************

    class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner {
        // Return true if more output remains to be written, false otherwise
        @Override
        public boolean getOutputBytes(ByteBuffer output_buffer) {
            // Check for termination
            if (!hasMessageToWrite()) {
                return false;
            }

            // Try to generate some bytes
            HttpAssembler<? super HttpRequest> assembler = getAssembler();
            if (!assembler.isInitialized()) {
                // The assembler is initialized lazily on first output. Running out of data closes
                // the connection with that error instead of writing a partial request.
                try {
                    assembler.init();
                } catch (OutOfDataError oode) {
                    VUOutOfDataError nodata = new VUOutOfDataError(System.currentTimeMillis(), oode, -1);
                    close(nodata);
                    return false;
                }
            }

            int bytes_written = assembler.writeBytes(output_buffer);
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.getOutputBytes() "+_channel_handler.toString()+" -  # bytes written to buffer = "+bytes_written);
                if (assembler.isComplete()) {
                    Debug.log.out("ServerConnectionHandler.getOutputBytes() "+_channel_handler.toString()+" -  the assembler has completed the request.");
                }
            }

            // requestStarted fires once per request, on the first call that actually produces
            // bytes.
            if (bytes_written > 0 && !_request_started) {
                if (_debug_progress) {
                    Debug.log.out("ServerConnectionHandler.getOutputBytes() "+_channel_handler.toString()+" - initializing the request.");
                }
                _txn_listener.requestStarted(_current_txn, ServerConnectionHandler.this);
                _request_started = true;
            }

            // This will return true if there's something to write and not enough
            // bytes were written to satisfy the output buffer
            if (bytes_written > 0 && !assembler.isComplete()) {
                return true;
            } else {
                // output has completed or there's nothing to do
                return false;
            }
        }

        @Override
        public void outputComplete() {
            requestCompleted();
        }

        // Send an immediate pending request
        @Override
        public void service() {
            // A queued transaction is only taken when nothing is in progress. Because it is
            // removed from _queued_txn here, the queued close below does not fail it, and it is
            // still sent after the close.
            HttpTransaction nexttxn = null;
            if (_current_txn == null) {
                // No transaction in progress, so check for queued transaction
                nexttxn = _queued_txn;
                _queued_txn = null;
            }
            // The following condition can only occur if multiple events are queued
            // up because we just processed a request.
            if (_close_queued) {
                // The flag is cleared before calling close() so that close() does not return early
                // on _close_queued. _in_notify has been restored by now, so the close happens
                // immediately.
                _close_queued = false;
                close();
            }
            if (nexttxn == null) {
                // This service was scheduled for other reason or there was an
                // assumption failure
                return;
            }
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.service() "+_channel_handler.toString()+" - unqueueing request: "+nexttxn.getRequest().getStartLine());
            }
            sendRequest(nexttxn);
        }

        @Override
        public void processInputBytes(ByteBuffer input_buffer) {
            // Captured before parsing because parsing advances the buffer position. The bandwidth
            // throttle below counts every byte read.
            int bytes_read = input_buffer.remaining();

            // Make sure we're expecting a response
            if (_current_txn == null) {
                Debug.log.out("ServerConnectionHandler.processInputBytes() "+_channel_handler.toString()+" read unexpected bytes from server ("+bytes_read+" bytes):");
                Debug.log.out(Charset.defaultCharset().decode(input_buffer).toString());
                input_buffer.position(input_buffer.position() + input_buffer.remaining());
                return;
            }

            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.processInputBytes() "+_channel_handler.toString()+" - "+bytes_read+" bytes ready to be processed");
            }
            // If we haven't started to receive a response yet, then
            // inform the listener that we got the first byte.
            if (!_response_in_progress) {
                _response_in_progress = true;
                _txn_listener.responseStarted(_current_txn, ServerConnectionHandler.this);
            }

            _network_context.getIncomingBandwidthThrottle().processBytes(bytes_read);

            // Try to process the bytes
            try {
                int pos = input_buffer.position();
                _parser.parseData(input_buffer);
    
                if (_debug_progress) {
                    Debug.log.out("ServerConnectionHandler.processInputBytes() "+_channel_handler.toString()+" - parsed "+(input_buffer.position() - pos)+" bytes");
                }
            } catch (ParsingException e) {
                close(new NetworkError(TextFactory.getText("NetworkError.parse_error"), e));
                return;
            }

            if (_parser.isComplete()) {
                HttpResponse response = _parser.peekResponse();
                // An interim 100 Continue is discarded and the parser is restarted to read the
                // final response on the same connection.
                if (response.getStatusLine().getStatusCode() == 100) {
                    // Ignore 100-continue
                    _parser.reset();
                } else {
                    responseCompleted();
                }
            }
        }

        @Override
        public void channelInitiated(SocketChannel channel, String host, int port) {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.channelInitiated() "+_channel_handler.toString()+" - attempting to connect to "+host+":"+port);
            }
            _connection = new ChannelConnection(channel, host, port);
            _conn_listener.connectionInitiated(ServerConnectionHandler.this);
        }

        @Override
        public void channelConnectionFailed(Throwable exception) {
            com.aldelix.util.Error error;
            // A BindException here means no local socket could be bound, which is reported
            // separately from the server refusing the connection.
            if (exception instanceof BindException) {
                //
                // If 'out of sockets' occurs, we really can't be assured of the
                // state of the server.  Thus, we need to validate the impact of
                // this error on the load testing run.
                //
                error = new NetworkError(TextFactory.getText("NetworkError.out_of_sockets"), exception);
            } else {
                error = new NetworkError(TextFactory.getText("NetworkError.unable_to_connect", new Object[]{_host_port}), exception);
            }
            if (_debug_progress || _debug_summary) {
                Debug.log.out("ServerConnectionHandler.channelConnectionFailed() "+_channel_handler.toString()+" - connection failed: "+exception.toString());
            }
            handleConnectionTerminated(error);
        }

        @Override
        public void channelConnected(SocketChannel channel) {
            _conn_listener.connectionOpened(ServerConnectionHandler.this);

            if (_debug_progress || _debug_summary) {
                Debug.log.out("ServerConnectionHandler.channelConnected() "+_channel_handler.toString()+" - connection opened to "+_connection);
            }

            // Send any immediate requests
            _channel_handler.initateOutput();
        }

        @Override
        public void channelClosed(Throwable e) {
            if (_current_txn == null) {
                // No transaction is in progress, so there is nothing to fail
                handleConnectionTerminated(null);
                return;
            }
            // Our response was terminated without completing, so let's figure
            // out why
            com.aldelix.util.Error error = null;
            // The cause of the close is worked out only while the response has not been reported
            // as complete.
            if (!_txn_completed) {
                if (e instanceof ParsingException) {
                    error = new NetworkError(TextFactory.getText("NetworkError.parse_error"), e);
                    error.setLongDescription(e.getMessage());
                } else if (e instanceof SocketTimeoutException) {
                    error = new NetworkError(TextFactory.getText("NetworkError.connection_timeout"), e);
                } else if (_response_in_progress) {
                    if (e == null) {
                        // The remote closed the connection to signal
                        // the end of transmission:
                        // If we've read all of the headers, then we can fully
                        // parse the response and don't have an error;
                        // otherwise, it's an 'unexpected' close
                        if (_parser.isHeaderComplete()) {
                            _parser.finish();
                            responseCompleted();
                            if (_current_txn != null) {
                                // The request was reissued and its output has restarted
                                return;
                            }
                            // error stays null
                        } else {
                            error = new UnexpectedConnectionCloseError(TextFactory.getText("NetworkError.connection_closed_during_request"), null);
                        }
                    } else {
                        error = new UnexpectedConnectionCloseError(TextFactory.getText("NetworkError.connection_closed_reading_response"), e);
                    }
                } else if (_request_in_progress) {
                    // If no request byte was ever written, the close is reported as a failure to
                    // connect rather than a failure while writing.
                    if (_request_started) {
                        error = new UnexpectedConnectionCloseError(TextFactory.getText("NetworkError.connection_closed_writing_request"), e);
                    } else {
                        error = new NetworkError(TextFactory.getText("NetworkError.unable_to_connect", new Object[]{_host_port}), e);
                    }
                } else {
                    error = new UnexpectedConnectionCloseError(TextFactory.getText("NetworkError.connection_closed_before_response"), e);
                }
            }
            // A close that carries an exception is still reported even after the response has
            // completed.
            if (error == null && e != null) {
                error = new UnexpectedConnectionCloseError(TextFactory.getText("NetworkError.connection_closed"), e);
            }
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.channelClosed() "+_channel_handler.toString());
                if (error != null) {
                    Debug.log.out("  ERROR: "+error.getDescription());
                }
            }
            handleConnectionTerminated(error);
        }
    }

    // **************************************************************************
    //      Methods - Abstract/Overridable
    // **************************************************************************

    /**
     * Creates the assembler used when none has been set.
     */
    protected HttpAssembler<? super HttpRequest> createDefaultAssembler() {
        return new SimpleAssembler();
    }

    /**
     * Tests whether the assembler still has an unfinished message to write.
     */
    boolean hasMessageToWrite() {
        // False when there is no assembler, no message, or the message has been fully written.
        if (_assembler == null) {
            return false;
        }
        if (_assembler.getMessage() == null) {
            return false;
        }
        return !_assembler.isComplete();
    }

    protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, String host_port) {
        String host = HostHeaderParser.getHost(host_port);
        int port = HostHeaderParser.getPort(host_port, false);
        return new BaseChannelHandler(runner, host, port, _network_context, new BaseChannelHandlerOwnerImpl());
    }

    /**
     * Gets the underlying channel handler that manages the IO channel.
     */
    public BaseChannelHandler getUnderlyingChannelHandler() {
        return _channel_handler;
    }

    public boolean isConnected() {
        return _channel_handler.isConnected();
    }

    // **************************************************************************
    //      Methods - Assembler
    // **************************************************************************

    /**
     * Sets the assembler associated with this server connection
     *
     * @param assembler the assembler to set
     */
    public void setAssembler(HttpAssembler<? super HttpRequest> assembler) {
        _assembler = assembler;
    }

    /**
     * Gets the assembler associated with this server connection
     *
     * @return the assembler
     */
    public HttpAssembler<? super HttpRequest> getAssembler() {
        // The default assembler is created on first use and then kept.
        if (_assembler == null) {
            _assembler = createDefaultAssembler();
        }
        return _assembler;
    }

    // **************************************************************************
    //      Methods - IO
    // **************************************************************************
    public void sendRequest(HttpTransaction txn) {
        // Only one transaction can wait. This check only logs, and a second call replaces the
        // transaction already queued.
        if (_queued_txn != null) {
            assumptionFailed("ServerConnectionHandler.sendRequest() - existing request already queued", txn);
        }

        // Report a mismatch between the transaction's security and this
        // handler's security
        if (txn.isSecure() ^ (this instanceof ServerConnectionHandlerSSL)) {
            Debug.log.out("ServerConnectionHandler.sendRequest() "+this+" - security mismatch detected. Txn secure="+txn.isSecure()+", handler secure="+(this instanceof ServerConnectionHandlerSSL));
        }

        // If there's a request in progress or we're in an event callback,
        // then queue the request
        if (mustQueueNextRequest()) {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.sendRequest() "+_channel_handler.toString()+" queueing request: "+txn.getRequest().getRequestLine());
            }
            // Store this transaction and send the request when we're not
            // processing valuable state info
            _queued_txn = txn;
            // Inside a callback, a service request makes the queued transaction go out once the
            // callback has returned.
            if (_in_notify) {
                _channel_handler.requestService();
            }
            return;
        } else {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.sendRequest() "+_channel_handler.toString()+" - "+txn.getRequest().getRequestLine());
            }
        }

        // Make sure that all state is set up for the connection handler
        init();
        _current_txn = txn;
        _parser.setRequestContext(txn.getRequest());
        _queued_txn = null;
        _request_in_progress = true;

        HttpAssembler<? super HttpRequest> assembler = getAssembler();
        assembler.setMessage(_current_txn.getRequest(), txn);

        // Kick the underlying connection handler to process the bytes to
        // see if output is ready
        _channel_handler.initateOutput();
        // Schedule the timeout only after output has been incited
        _channel_handler.setTimeoutMilliseconds(_transaction_timeout_ms);
        _channel_handler.resetTimeoutCounter();
    }

    /**
     * Requests queue while a listener callback runs or a transaction has not finished, which keeps
     * at most one message in flight.
     */
    protected final boolean mustQueueNextRequest() {
        if (_in_notify || _current_txn != null)
            return true;
        return false;
    }

    protected void requestCompleted() {
        // Don't try to complete something we haven't started yet
        if (!_request_in_progress || _current_txn == null)
            return;

        _request_in_progress = false;

        HttpAssembler<? super HttpRequest> assembler = getAssembler();
        // Trace the completed request
        if (_debug_show_dynamic_request) {
            Debug.log.out("ServerConnectionHandler.requestCompleted() "+_channel_handler.toString()+"\n");
            // The last held message is the one just written, since the assembler keeps every
            // message written for the transaction.
            Debug.log.out(String.valueOf(assembler.captureWrittenMessage(assembler.countHeldMessages() -1)));
        } else if (_debug_progress) {
            Debug.log.out("ServerConnectionHandler.requestCompleted() "+_channel_handler.toString()+"\n");
            Debug.log.out(_current_txn.getRequest().toString());
        } else if (_debug_summary) {
            Debug.log.out("ServerConnectionHandler.requestCompleted() "+_channel_handler.toString()+"\n  req="+_current_txn.getRequest().getRequestLine());
        }
        // Paired with the decrement when the response completes or the request is reissued.
        _connection.incrementPendingTransactionCount();
        _txn_listener.requestCompleted(_current_txn, this);
    }

    private void notifyResponseCompleted() {
        if (_current_txn == null) return;

        _txn_completed = true;
        HttpTransaction txn = _current_txn;
        _connection.incrementCompletedTransactionCount();
        _connection.decrementPendingTransactionCount();
        if (_debug_progress) {
            if (_debug_show_response) {
                Debug.log.out("ServerConnectionHandler.responseCompleted() "+_channel_handler.toString()+"\n"+
                    txn.getRequest().getStartLine()+"\n"+
                    _parser.peekResponse().toString(true));
            } else {
                Debug.log.out("ServerConnectionHandler.responseCompleted() "+_channel_handler.toString()+"\n"+
                    txn.getRequest().getStartLine()+"\n"+
                    _parser.peekResponse().toString(false));
            }
        } else if (_debug_summary) {
            Debug.log.out("ServerConnectionHandler.responseCompleted() "+_channel_handler.toString()+"\n"+
                "  req="+txn.getRequest().getStartLine()+"\n"+
                "  res="+_parser.peekResponse().getStatusLine());
        }
        // The listener runs with _in_notify set and _current_txn still assigned, so a
        // sendRequest() from inside it is queued rather than clobbering this transaction.
        boolean was_in_notify = _in_notify;
        try {
            _in_notify = true;
            _txn_listener.responseCompleted(txn, this);
        } finally {
            _in_notify = was_in_notify;
        }
        // Cleared only after the listener returns; see the comment on the notify flag above.
        _response_in_progress = false;
        _current_txn = null;
    }

    @Override
    public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type) {
        for (TransactionInterceptor intercept : _interceptors) {
            if (intercept instanceof AuthenticationInterceptor) {
                AuthenticationInterceptor auth = (AuthenticationInterceptor)intercept;
                if (auth.getType() == type) {
                    return auth;
                }
            }
        }
        return null;
    }

    /**
     * Note: this method allows attachment of <b>any</b> TransactionInterceptor
     * to the server connection handler, which is usually not wise.  Instead,
     * call addAuthenticator or use the methods in
     * PersistentConnectionSSL/NonSSL to set up the proper authentication
     * types.
     *
     * @deprecated replaced by
     * {@link #addAuthenticator(AuthenticationInterceptor)}
     */
    @Deprecated
    public void addInterceptor(TransactionInterceptor intercept) {
        // ArrayUtils.addTo produces the array that replaces the shared empty default array.
        _interceptors = ArrayUtils.addTo(_interceptors, intercept);
    }

    /**
     * Note: There can be only <em>one</em> authenticator of a given type
     * attached to the server connection handler.  If you attempt to add a new
     * authenticator of the same type as an existing authenticator, then
     * <code>IllegalStateException</code> will be thrown.
     */
    public void addAuthenticator(AuthenticationInterceptor intercept) {
        // Enforces one authenticator per type. The deprecated addInterceptor() does no such check.
        if (getAuthenticator(intercept.getType()) != null) {
            throw new IllegalStateException("authentication type already initialized");
        }
        _interceptors = ArrayUtils.addTo(_interceptors, intercept);
    }

    protected void responseCompleted() {
        // Each interceptor may reissue the request (authentication, redirects)
        for (TransactionInterceptor interceptor : _interceptors) {
            if (checkReissueRequest(interceptor)) {
                return;
            }
        }

        notifyResponseCompleted();

        // The parser still holds the final response here because nothing resets it between
        // notification and this check.
        boolean close = shouldCloseAfterReceiving(_parser.peekResponse());
        if (close) {
            _channel_handler.close(null);
        }
        // Now, we can disable the read scheduled event
        _channel_handler.setTimeoutMilliseconds(0);
    }

    protected boolean shouldCloseAfterReceiving(HttpResponse response) {
        // Checks HTTP headers to see if connection should be closed; graceful close
        return _connection.checkConnectionClose(response);
    }

    /**
     * Lets the interceptor decide whether the request must be reissued (e.g.
     * for 401 responses), capturing the interim response when it is.
     *
     * @return true if the interceptor handled the response
     */
    protected boolean checkReissueRequest(TransactionInterceptor interceptor) {
        HttpTransaction resend_txn = null;
        HttpAssembler<? super HttpRequest> resend_assembler = null;      
        HttpResponse response = _parser.peekResponse();
        try {
            if (!interceptor.reissueRequest(response)) {
                return false;
            }
            if (_debug_progress || _debug_summary) {
                if (_debug_show_response) {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing request for transaction "+_current_txn.getRequest()+"\n"+
                        response);
                } else {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing request for transaction "+_current_txn.getRequest());
                }
            }
            resend_txn = _current_txn;
            resend_assembler = _assembler;
            // While _assembler is null, hasMessageToWrite() returns false, so nothing is written
            // until the resend state below restores the same assembler, which keeps the earlier
            // written messages for captureContent.
            _assembler = null;
            if (_intercepted_responses == null) {
                // Interim responses are kept as copies because the parser is reset and reused for
                // the retry; they accumulate across repeated retries of one transaction until
                // init() clears them.
                _intercepted_responses = new ArrayList<HttpResponse>(3);
            }
            _intercepted_responses.add(HttpResponseFactory.cloneResponse(response));
        } catch (OutOfDataError oode) {
            VUOutOfDataError nodata = new VUOutOfDataError(System.currentTimeMillis(), oode, -1);
            fireTransactionFailed(_current_txn, nodata);
        } catch (TransactionInterceptException tie) {
            if (_debug_progress || _debug_summary) {
                if (_debug_show_response) {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - error processing response from server: req="+_current_txn.getRequest()+"\n"+
                        "response="+response);
                } else {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - error processing response from server: req="+_current_txn.getRequest()+"\n"+
                        "response status="+response.getStatusLine());
                }
            }
            AuthenticationError autherr = new AuthenticationError(System.currentTimeMillis(), tie, -1);
            captureContent(autherr);
            // If more than one transaction occurred, then the last request
            // is reported as the request of the error
            HttpTransaction[] intercepts = autherr.getTransactionChain();
            if (intercepts != null && intercepts.length > 1) {
                HttpRequest lastrequest = intercepts[intercepts.length -1].getRequest();
                if (lastrequest != null) {
                    autherr.setRequest(lastrequest);
                }
            }
            fireTransactionFailed(_current_txn, autherr);
        }

        // Reached both when the request is reissued and when the interceptor failed; in the
        // failure case resend_txn stays null, so the connection just finishes this transaction and
        // no responseCompleted notification is sent.
        _connection.incrementCompletedTransactionCount();
        _connection.decrementPendingTransactionCount();
        _response_in_progress = false;
        _txn_completed = true;
        _current_txn = null;

        boolean close = shouldCloseAfterReceiving(response);
        if (close) {
            // On a resend the close must not fail the transaction, so listeners only hear that the
            // connection closed before the request is written again.
            if (resend_txn != null) {
                // Close without the usual notification so the request can be resent
                _channel_handler.closeWithoutNotification(null);
                dispatchConnectionClosed(null);
            } else {
                _channel_handler.close(null);
            }
        }

        if (resend_txn != null) {
            _txn_listener.transactionRestartedForCAN(resend_txn, this);

            // Queue the retry request immediately
            _parser.reset();
            _parser.setRequestContext(resend_txn.getRequest());
            _txn_completed = false;
            _request_in_progress = true;
            _request_started = false;
            _current_txn = resend_txn;
            _assembler = resend_assembler;
            // Restarts output for the same transaction; the pending count was decremented above
            // and is incremented again when this request completes.
            _channel_handler.initateOutput();
        } else {
            // Now, we can disable the read scheduled event
            _channel_handler.setTimeoutMilliseconds(0);
        }

        return true;
    }

    /**
     * If you need to capture responses from the server so that we can
     * record error cases (e.g. <code>AuthenticationError</code>s),
     * then please call this method!
     */
    public void captureContent(PlaybackError error) {
        // Requires an assembler to have been set or created. Message 0 is the first request
        // written for this transaction.
        HttpRequest baserequest = (HttpRequest)_assembler.captureWrittenMessage(0);
        error.setRequest(baserequest);
        HttpResponse lastresponse = _parser.getResponseCopy();
        if (lastresponse != null) {
            makeSafeForCapture(lastresponse);
            error.setResponse(lastresponse);
        }
        int transactions = 0;
        if (_intercepted_responses != null) {
            // The current transaction plus the intercepted responses, or the
            // number of messages the assembler has written, whichever is larger
            transactions = Math.max(_intercepted_responses.size() + 1, _assembler.countHeldMessages());
        }
        // With no intercepted responses the count stays 0, so a single exchange never gets a
        // transaction chain.
        if (transactions < 2) {
            return;
        }
        HttpTransaction[] transactionchain = new HttpTransaction[transactions];
        do {
            transactions--;
            HttpTransaction txn = new HttpTransaction();
            txn.setSecure(this instanceof ServerConnectionHandlerSSL);
            if (transactions == 0) {
                txn.setRequest(baserequest);
            } else {
                txn.setRequest((HttpRequest)_assembler.captureWrittenMessage(transactions));
            }
            // Entries past the intercepted responses get no response, except the last one, which
            // gets the final parsed response.
            if (transactions < _intercepted_responses.size()) {
                HttpResponse response = _intercepted_responses.get(transactions);
                makeSafeForCapture(response);
                txn.setResponse(response);
            } else if (transactions == (transactionchain.length -1)) {
                // The last response is the final parsed response
                txn.setResponse(lastresponse);
            }
            transactionchain[transactions] = txn;
        } while (transactions > 0);
        error.setTransactionChain(transactionchain);
    }

    /**
     * Cleans up the specified response to prepare it for saving.  If the body
     * does not have a raw body, then we synthesize one from the dechunked
     * content.
     */
    private static void makeSafeForCapture(HttpResponse response) {
        MessageBody body = response.getBody();
        if (body != null) {
            // A body that still has raw bytes keeps its original headers unchanged.
            if (body.peekBytes() != null) {
                // This body has not been dechunked or decoded at all, so we can keep it safely
                return;
            }
        }
        ByteArrayBuffer content = response.getContent();
        if (content == null) {
            // This is a HEAD response or a 304 or something...
            return; // We can't do anything here...
        }

        //
        // Do this so that we don't have to bother with decompression, chunking, etc.
        //
        HeaderSet old_headers = response.getHeaders();
        Header[] new_headers = new Header[old_headers.getNumberHeaders() + 1];
        // Starts at the last old header index (new length minus 2), so the final slot stays free
        // for the synthesized Content-Length.
        for (int idx = new_headers.length - 2; idx >= 0; idx--) {
            String name = old_headers.getHeaderName(idx);
            HeaderID hid = old_headers.getHeaderType(idx);
            // Headers describing the original encoding or length are renamed rather than dropped.
            // For example, "Transfer-Encoding: chunked" becomes
            // "X-Loadtester-Original-Transfer-Encoding: chunked" and "Content-Length: 1234" is
            // appended for 1234 decoded bytes, so the stored body matches its headers.
            if (hid == HeaderID.TRANSFER_ENCODING
                ||hid == HeaderID.CONTENT_ENCODING
                ||hid == HeaderID.CONTENT_LENGTH) {
                name = "X-Loadtester-Original-" + name;
            }
            new_headers[idx] = new Header(name, old_headers.getHeaderValue(idx));
        }
        new_headers[new_headers.length -1] = new Header(HeaderID.CONTENT_LENGTH,
            String.valueOf(content.getDataLength()));
        response.setHeaders(new HeaderSet(new_headers));
        response.setBody(new MessageBody(content.peekByteArray(), content.getDataLength()));
    }

    public List<HttpResponse> peekInterceptedResponses() {
        return _intercepted_responses;
    }

    public boolean requiresReopen() {
        // A queued close counts as needing a reopen even while the channel is still open.
        if (_close_queued)
            return true;
        SelectableChannel channel = _channel_handler.getChannel();
        if (channel != null && channel.isOpen()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isSecured() {
        return false;
    }

    // **************************************************************************
    //      Methods - Debugging/Tracing
    // **************************************************************************

    public final void dumpState(PrintWriter out, int tabs) {
        String name = getClass().getSimpleName();

        BaseLogger.tabOut(tabs, out);
        out.print("--- ");
        out.print(name);
        out.println(" ---");
        dumpFields(out, tabs);
        _channel_handler.dumpState(out, tabs + 1);
        BaseLogger.tabOut(tabs, out);
        out.print("--- ");
        int dashes = name.length();
        // The closing line is padded with as many dashes as the class name so it lines up with the
        // heading.
        while(dashes-- > 0) {
            out.print('-');
        }
        out.println(" ---");
    }

    protected static void dumpTransaction(PrintWriter out, int tabs, String prefix, HttpTransaction txn) {
        BaseLogger.tabOut(tabs, out);
        out.print(prefix);
        out.print(": ");
        RequestLine rql = null;
        if (txn != null) {
            rql = txn.getRequest().getRequestLine();
        }
        out.println(rql);
    }

    protected void dumpTransactions(PrintWriter out, int tabs) {
        dumpTransaction(out, tabs, "Current txn", _current_txn);
        dumpTransaction(out, tabs, "Queued txn", _queued_txn);
    }

    protected void dumpFlags(PrintWriter out) {
        out.print("transaction: ");
        // An upper-case letter means the flag is set and a lower-case letter means it is clear.
        out.print(_request_started ? 'S' : 's');
        out.print(_request_in_progress ? 'P' : 'p');
        out.print(_txn_completed ? 'C' : 'c');
        out.print(" - event: ");
        out.print(_in_notify ? 'N' : 'n');
        out.print(_close_queued ? 'Q' : 'q');
    }

    protected void dumpFields(PrintWriter out, int tabs) {
        BaseLogger.tabOut(tabs, out);
        out.print("Address ");
        out.print(_host_port);
        if (_proxy_host_port != null) {
            out.print(" via ");
            out.println(_proxy_host_port);
        } else {
            out.println();
        }
        BaseLogger.tabOut(tabs, out);
        out.print("State: [");
        dumpFlags(out);
        out.println(']');
        dumpTransactions(out, tabs);
    }

    /**
     * Adds the specified listener to the underlying channel handler.
     */
    public void addChannelIOListener(ChannelIOListener listener) {
        _channel_handler.addChannelIOListener(listener);
    }

    /**
     * Removes the specified listener from the underlying channel handler.
     */
    public void removeChannelIOListener(ChannelIOListener listener) {
        _channel_handler.removeChannelIOListener(listener);
    }

    public void setBodyParserPool(BodyParserPool body_parser_pool) {
        _parser.setBodyParserPool(body_parser_pool);
    }

    public void addResponseParserListener(ParserListener listener) {
        // Null is rejected up front so it never enters the dispatcher.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        // The first added listener turns the single content optimizer into a dispatcher that still
        // includes it, so saving decisions keep working alongside added listeners.
        if (_parser_listener_target == null) {
            _parser_listener_target = new MethodDispatcher(ParserListener.class);
            _parser_listener_target.addTarget(_content_optimizer);
            _parser.setParserListener((ParserListener) MethodDispatcher.getImplementation(_parser_listener_target));
        }
        _parser_listener_target.addTarget(listener);
    }

    public void removeResponseParserListener(ParserListener listener) {
        if (_parser_listener_target != null) {
            _parser_listener_target.removeTarget(listener);
        }
    }

    public ConnectionEndPoint getEndPoint() {
        // Cached until the connection terminates. A null result is not cached, so the lookup is
        // retried once the channel has an end point.
        if (_cached_end_point == null) {
            DirectConnectionEndPoint direct_endpoint = _channel_handler.getEndPoint();
            if (direct_endpoint == null)
                return null;
            if (isProxied()) {
                // Through a proxy, the end point records the target host together with the direct
                // connection to the proxy.
                _cached_end_point = new ProxyConnectionEndPoint(HostHeaderParser.getHost(_host_port), direct_endpoint);
            } else {
                _cached_end_point = direct_endpoint;
            }
        }
        return _cached_end_point;
    }

    // **************************************************************************
    //      Fields - Common
    // **************************************************************************
    protected final BaseChannelHandler _channel_handler;
    protected final NetworkContext _network_context;
    protected final String _host_port;
    private final String _proxy_host_port;
    private final long _transaction_timeout_ms;

    // **************************************************************************
    //      Fields - Transaction Control
    // **************************************************************************
    private TransactionInterceptor[] _interceptors = NO_INTERCEPTORS;
    private static final TransactionInterceptor[] NO_INTERCEPTORS = new TransactionInterceptor[0];
    protected List<HttpResponse> _intercepted_responses = null;

    private ConnectionEndPoint _cached_end_point;
    // Set to true when the IO handler is executing event callback routines
    private boolean _in_notify = false;
    // Set to true when the closing of the channel is scheduled
    boolean _close_queued = false;
    // The transaction currently being processed on this connection
    protected HttpTransaction _current_txn;
    // The next transaction, held until the current one finishes or the
    // event callback returns
    protected HttpTransaction _queued_txn = null;
    // True IFF connection subclass has notified listeners
    boolean _txn_completed = false;
    // For reporting/cleanup purposes when a transaction has been started
    // notification has been sent
    protected boolean _request_in_progress = false;           // True when a request is going to be writen
    protected boolean _request_started = false;             // Set to true when the request has logically started
    // For controlling state of reading a response
    private HttpAssembler<? super HttpRequest> _assembler = null;
    protected boolean _response_in_progress = false;        // True once the response has started arriving

    protected final Http1xResponseParser _parser = new Http1xResponseParser();
    private final ParserListener _content_optimizer = new ParserListener() {

        @Override
        public void startLineParsed(StartLine startline, byte[] data, int length) {
            // Nothing to do
        }

        @Override
        public void headersComplete(HeaderSet headers, byte[] data, int length) {
            // Whether the body is saved is decided per transaction once the headers are known,
            // before any body bytes are parsed.
            _parser.setContentSavingEnabled(_network_context.checkSaveContentFor(_current_txn, _parser.peekResponse()));
        }

        @Override
        public void headerParsed(byte[] data, int start, int length) {
            // Nothing to do
        }

        @Override
        public void bodyRawBytesParsed(ByteBuffer buffer) {
            // Nothing to do
        }

        @Override
        public void bodyComplete(byte[] data, int length) {
            // Nothing to do
        }
    };
    private MethodDispatcher _parser_listener_target = null;

    // **************************************************************************
    //      Fields - Debugging/Tracing
    // **************************************************************************
    public static boolean _debug_progress = DebugProperties.getDebugState("ServerConnectionHandler.progress");
    public static boolean _debug_show_response = DebugProperties.getDebugState("ServerConnectionHandler.showResponse");
    public static boolean _debug_show_dynamic_request = DebugProperties.getDebugState("ServerConnectionHandler.showDynamicRequest");
    public static boolean _debug_summary = DebugProperties.getDebugState("ServerConnectionHandler.summary");
}
