/*
 * Connects the HTTP handling to a server over TLS by putting a TlsLayer between the
 * BaseChannelHandler and a plain BaseChannelHandlerOwnerImpl. On connect, the layer either sends a
 * proxy CONNECT request and waits for a 2xx status, or starts the SSLEngine handshake at once; it
 * moves through the phases idle, connect, handshake and open. For output, plain bytes are pulled
 * from the plain owner into _app_out, wrapped into _net_out and copied into the channel's output
 * buffer. For input, bytes collect in _net_in, are unwrapped into _app_in and handed to the plain
 * owner. SSL contexts are cached per protocol and strictness in a static map that all connections
 * share.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.SslConnectionPreferences;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * A server connection over TLS (https). The TLS layer sits between the channel handler and the
 * plain HTTP handling of {@link ServerConnectionHandler}: bytes written are encrypted, bytes read
 * are decrypted. Through a proxy, the connection first asks the proxy for a tunnel (CONNECT).
 */
public class ServerConnectionHandlerSSL extends ServerConnectionHandler
{
    public ServerConnectionHandlerSSL(IOChannelRunner runner, NetworkContext ctx, String host_port,
                                      String proxy_host_port)
    {
        super(runner, ctx, host_port, proxy_host_port);
    }

    @Override
    protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, String host_port)
    {
        String host = HostHeaderParser.getHostAddress(host_port);
        // the proxy port (if any) is explicit; the server port defaults to 443
        int port = HostHeaderParser.getPort(host_port, true);
        TlsLayer tls = new TlsLayer(new BaseChannelHandlerOwnerImpl());
        BaseChannelHandler handler = new BaseChannelHandler(runner, host, port, _network_context, tls);
        // The handler needs the layer when it is built, so the back reference is set afterwards;
        // until this line the layer's _channel is null and none of its methods that use it may
        // run.
        tls._channel = handler;
        return handler;
    }

    @Override
    public boolean isSecured()
    {
        return true;
    }

    /**
     * Returns an SSL context of the protocol (e.g. "TLS") that accepts any server certificate
     * (or, with strict checks, only trusted ones).
     */
    static SSLContext getClientContext(String protocol, boolean strict) throws GeneralSecurityException
    {
        // Strict and trusting contexts get different keys, e.g. "strict:TLS" and "trusting:TLS",
        // so they are never mixed up for the same protocol.
        String key = (strict ? "strict:" : "trusting:") + protocol;
        // The map is static and a HashMap, so lookup and insert are done under one lock to create
        // each context at most once.
        synchronized (CONTEXTS)
        {
            SSLContext context = CONTEXTS.get(key);
            if (context == null)
            {
                context = SSLContext.getInstance(protocol);
                // With null trust managers, init uses the platform's default trust store, so only
                // trusted chains pass.
                if (strict)
                    context.init(null, null, null);
                else
                    context.init(null, new TrustManager[] { new TrustingManager() }, null);
                CONTEXTS.put(key, context);
            }
            return context;
        }
    }

    private static final java.util.Map<String, SSLContext> CONTEXTS = new java.util.HashMap<String, SSLContext>();

    /** Accepts every server certificate, as a tester clicking through a browser warning would. */
    static final class TrustingManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String auth_type)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String auth_type)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // An empty array rather than null, since callers of the interface expect a non-null
            // result.
            return new X509Certificate[0];
        }
    }

    /**
     * Sits between the channel handler and the plain owner: opens the proxy tunnel, runs the TLS
     * handshake and encrypts and decrypts the application data.
     */
    final class TlsLayer implements BaseChannelHandlerOwner
    {
        TlsLayer(BaseChannelHandlerOwner plain)
        {
            _plain = plain;
        }

        @Override
        public void channelInitiated(SocketChannel channel, String host, int port)
        {
            // Clearing the engine and phase on every new channel makes a reconnect start over
            // instead of reusing an old session state.
            _engine = null;
            _phase = PHASE_IDLE;
            _plain.channelInitiated(channel, host, port);
        }

        @Override
        public void channelConnectionFailed(Throwable exception)
        {
            _plain.channelConnectionFailed(exception);
        }

        @Override
        public void channelConnected(SocketChannel channel)
        {
            // _net_out is kept in read mode, so clear then flip leaves it empty (position = limit
            // = 0); the other buffers stay in write mode.
            _net_in.clear();
            _net_out.clear();
            _net_out.flip();
            _app_in.clear();
            _app_out.clear();
            _plain_done = false;
            if (isProxied())
            {
                // The CONNECT target and Host header both carry the destination host and port, not
                // the proxy's.
                String target = HttpConstants.makeHostPortExplicit(_host_port, true);
                String connect = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                    + "\r\nProxy-Connection: keep-alive\r\n\r\n";
                // ISO-8859-1 maps each character of the request to exactly one byte.
                _connect_request = ByteBuffer.wrap(connect.getBytes(StandardCharsets.ISO_8859_1));
                _connect_response = new StringBuilder();
                _phase = PHASE_CONNECT;
            }
            else
            {
                // On failure startHandshake has already closed the channel, so the plain owner is
                // not told about the connection.
                if (!startHandshake())
                    return;
            }
            _plain.channelConnected(channel);
            // Asks for output so that getOutputBytes writes the CONNECT request or the first
            // handshake record.
            _channel.initateOutput();
        }

        private boolean startHandshake()
        {
            try
            {
                String host = HostHeaderParser.getHostAddress(_host_port);
                int port = HostHeaderParser.getPort(_host_port, true);
                boolean strict = _network_context.willUseStrictSSLSecurityChecks();
                SslConnectionPreferences preferences = _network_context.getSslConnectionPreferences();
                // Without preferences the default protocol is used, and the engine keeps its own
                // enabled protocols.
                String protocol = (preferences == null) ? SslConnectionPreferences.DEFAULT_PROTOCOL : preferences.getProtocol();
                // Passing host and port lets the engine resume sessions and, in strict mode, check
                // the certificate against the host.
                _engine = getClientContext(protocol, strict).createSSLEngine(host, port);
                _engine.setUseClientMode(true);
                if (preferences != null && preferences.getEnabledProtocols() != null)
                    _engine.setEnabledProtocols(preferences.getEnabledProtocols());
                SSLParameters params = _engine.getSSLParameters();
                // SNI carries DNS names only, so for IP literals, or when SNI is disabled, the
                // server name list is set empty instead.
                if (!_network_context.isSNIDisabled() && !isIpLiteral(host))
                {
                    List<SNIServerName> names = Collections.<SNIServerName>singletonList(new SNIHostName(host));
                    params.setServerNames(names);
                }
                else
                {
                    params.setServerNames(Collections.<SNIServerName>emptyList());
                }
                // Host name checking against the certificate is turned on only with strict checks.
                if (strict)
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                _engine.setSSLParameters(params);
                _engine.beginHandshake();
                _phase = PHASE_HANDSHAKE;
                return true;
            }
            catch (Exception e)
            {
                Debug.log.out("ServerConnectionHandlerSSL - unable to start TLS with " + _host_port, e);
                _channel.close(e);
                return false;
            }
        }

        @Override
        public boolean getOutputBytes(ByteBuffer output_buffer)
        {
            try
            {
                // A true return means more output is pending, and the channel calls again when
                // there is room.
                switch (_phase)
                {
                    case PHASE_CONNECT:
                    {
                        // Copies as much of the CONNECT request as fits. For example, with a
                        // 60-byte request and 40 bytes of room, 40 bytes go out, true is returned,
                        // and the next call writes the last 20.
                        int n = Math.min(output_buffer.remaining(), _connect_request.remaining());
                        output_buffer.put(_connect_request.array(), _connect_request.position(), n);
                        _connect_request.position(_connect_request.position() + n);
                        return _connect_request.hasRemaining();
                    }
                    case PHASE_HANDSHAKE:
                        wrapHandshake();
                        flush(output_buffer);
                        // the handshake may finish with the bytes just wrapped; the request follows
                        if (_phase == PHASE_OPEN)
                            return writeApplicationData(output_buffer);
                        // Stays true while encrypted bytes wait or the engine still has handshake
                        // records to write.
                        return _net_out.hasRemaining() || needsWrap();
                    case PHASE_OPEN:
                        return writeApplicationData(output_buffer);
                    default:
                        return false;
                }
            }
            catch (IOException e)
            {
                _channel.close(e);
                return false;
            }
        }

        private boolean writeApplicationData(ByteBuffer output_buffer) throws IOException
        {
            // New plain bytes are encrypted only after the previous ciphertext is fully flushed,
            // so _net_out holds one wrap result at a time.
            if (!_net_out.hasRemaining())
            {
                // take more plain bytes while the previous ones are encrypted and sent
                if (!_plain_done && _app_out.hasRemaining())
                {
                    // The plain owner fills the free space of _app_out; false means its request is
                    // fully written.
                    boolean more = _plain.getOutputBytes(_app_out);
                    if (!more)
                        _plain_done = true;
                }
                // Flipped for wrap and compacted afterwards, so any plain bytes not yet encrypted
                // stay at the front for the next call.
                _app_out.flip();
                if (_app_out.hasRemaining())
                {
                    // _net_out is kept in read mode, so it is compacted into write mode for wrap
                    // and flipped back after.
                    _net_out.compact();
                    SSLEngineResult result = _engine.wrap(_app_out, _net_out);
                    _net_out.flip();
                    if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                        throw new SSLException("TLS session closed");
                    runTasks();
                }
                _app_out.compact();
            }
            flush(output_buffer);
            // More output is pending while ciphertext waits, plain bytes are still unwrapped, or
            // the plain owner has not finished.
            return _net_out.hasRemaining() || _app_out.position() > 0 || !_plain_done;
        }

        private void flush(ByteBuffer output_buffer)
        {
            int n = Math.min(output_buffer.remaining(), _net_out.remaining());
            if (n <= 0)
                return;
            // A duplicate with a shortened limit copies only n bytes; putting _net_out itself
            // would throw BufferOverflowException when the output buffer has less room.
            ByteBuffer slice = _net_out.duplicate();
            slice.limit(slice.position() + n);
            output_buffer.put(slice);
            _net_out.position(_net_out.position() + n);
        }

        private boolean needsWrap()
        {
            return _engine != null && _engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP;
        }

        private void wrapHandshake() throws IOException
        {
            // Wraps handshake records only while no ciphertext is pending, so each record is
            // flushed before the next is made.
            while (!_net_out.hasRemaining() && needsWrap())
            {
                _net_out.compact();
                // Handshake records carry no application data, so the shared empty buffer is the
                // source.
                SSLEngineResult result = _engine.wrap(EMPTY, _net_out);
                _net_out.flip();
                runTasks();
                if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                    throw new SSLException("TLS session closed during handshake");
                checkHandshakeFinished(result);
            }
            // records that arrived while the engine had to write wait in the input buffer
            if (_net_in.position() > 0 && !needsWrap())
                scheduleUnwrap();
        }

        /**
         * Unwraps later on the runner. The captured engine lets the task do nothing once a
         * reconnect or close has replaced or cleared _engine.
         */
        private void scheduleUnwrap()
        {
            final SSLEngine engine = _engine;
            _channel.getRunner().invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_engine != engine || engine == null)
                        return;
                    try
                    {
                        unwrapInput();
                    }
                    catch (IOException e)
                    {
                        _channel.close(e);
                    }
                }
            });
        }

        private void runTasks()
        {
            Runnable task;
            // Delegated tasks (e.g. certificate checks) run on the calling thread until the engine
            // no longer asks for any.
            while (_engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK
                   && (task = _engine.getDelegatedTask()) != null)
            {
                task.run();
            }
        }

        private void checkHandshakeFinished(SSLEngineResult result)
        {
            // The handshake counts as done when the step reports FINISHED, or when the engine has
            // stopped handshaking; this moves the phase only once, from handshake to open.
            if (_phase == PHASE_HANDSHAKE
                && (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED
                    || _engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING))
            {
                _phase = PHASE_OPEN;
                // the plain request waiting for the handshake can now be written
                _channel.initateOutput();
            }
        }

        @Override
        public void outputComplete()
        {
            // The plain owner hears of completion only after all its bytes have been encrypted and
            // sent; the flag is cleared so the next request is pulled from it again.
            if (_phase != PHASE_OPEN)
                return;
            if (_plain_done && !_net_out.hasRemaining() && _app_out.position() == 0)
            {
                _plain_done = false;
                _plain.outputComplete();
            }
        }

        @Override
        public void service()
        {
            _plain.service();
        }

        @Override
        public void processInputBytes(ByteBuffer input_buffer)
        {
            try
            {
                // Bytes after the proxy's blank line already belong to the TLS stream, so they go
                // on to unwrapping in the same call.
                if (_phase == PHASE_CONNECT)
                {
                    readConnectResponse(input_buffer);
                    if (_phase == PHASE_CONNECT || !input_buffer.hasRemaining())
                        return;
                }
                appendInput(input_buffer);
                unwrapInput();
            }
            catch (IOException e)
            {
                _channel.close(e);
            }
        }

        private void readConnectResponse(ByteBuffer input) throws IOException
        {
            while (input.hasRemaining())
            {
                // Each byte is read as one ISO-8859-1 character.
                _connect_response.append((char) (input.get() & 0xff));
                int len = _connect_response.length();
                // The header ends at the first blank line. For "HTTP/1.1 200 Connection
                // established\r\n\r\n", parts[1] is "200", which starts with "2", so the handshake
                // begins.
                if (len >= 4 && _connect_response.charAt(len - 1) == '\n'
                    && _connect_response.lastIndexOf("\r\n\r\n") == len - 4)
                {
                    String status_line = _connect_response.substring(0, _connect_response.indexOf("\r\n"));
                    String[] parts = status_line.split(" +");
                    if (parts.length < 2 || !parts[1].startsWith("2"))
                        throw new IOException("proxy refused tunnel to " + _host_port + ": " + status_line);
                    // Starts the handshake and asks for output so its first record is written.
                    startHandshake();
                    _channel.initateOutput();
                    return;
                }
                // A response header longer than 65536 characters ends the connection.
                if (len > 65536)
                    throw new IOException("invalid proxy response to CONNECT");
            }
        }

        private void appendInput(ByteBuffer input)
        {
            // Grows the buffer to the bytes held plus the incoming bytes plus 4096. For example,
            // 30000 held and 5000 arriving in 33792 of capacity leaves 3792 free, less than 5000,
            // so the new buffer holds 39096.
            if (_net_in.remaining() < input.remaining())
            {
                ByteBuffer bigger = ByteBuffer.allocate(_net_in.position() + input.remaining() + 4096);
                _net_in.flip();
                bigger.put(_net_in);
                _net_in = bigger;
            }
            _net_in.put(input);
        }

        private void unwrapInput() throws IOException
        {
            if (_engine == null)
                return;
            // Flipped for reading; the finally block compacts it back, so a partial record stays
            // for the next read.
            _net_in.flip();
            try
            {
                while (_net_in.hasRemaining())
                {
                    SSLEngineResult result = _engine.unwrap(_net_in, _app_in);
                    runTasks();
                    SSLEngineResult.Status status = result.getStatus();
                    // Underflow means only part of a record has arrived; unwrapping waits for more
                    // bytes.
                    if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                        break;
                    if (status == SSLEngineResult.Status.BUFFER_OVERFLOW)
                    {
                        // On overflow, decoded bytes are handed over first to free space; only an
                        // empty buffer is grown by the session's application buffer size.
                        if (_app_in.position() > 0)
                        {
                            deliverApplicationData();
                            continue;
                        }
                        ByteBuffer bigger = ByteBuffer.allocate(_engine.getSession().getApplicationBufferSize() + _app_in.capacity());
                        _app_in.flip();
                        bigger.put(_app_in);
                        _app_in = bigger;
                        continue;
                    }
                    checkHandshakeFinished(result);
                    // A handshake message just read may need an answer, so output is started.
                    if (needsWrap())
                        _channel.initateOutput();
                    if (status == SSLEngineResult.Status.CLOSED)
                        break;
                    // Stops when a step neither consumed nor produced bytes and the engine is not
                    // waiting to read, e.g. when it must write first, so the loop cannot spin.
                    if (result.bytesConsumed() == 0 && result.bytesProduced() == 0
                        && _engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                        break;
                }
            }
            finally
            {
                _net_in.compact();
            }
            deliverApplicationData();
        }

        private void deliverApplicationData()
        {
            if (_app_in.position() == 0)
                return;
            // Whatever the plain owner leaves unread is dropped by the clear that follows.
            _app_in.flip();
            _plain.processInputBytes(_app_in);
            _app_in.clear();
        }

        @Override
        public void channelClosed(Throwable e)
        {
            _phase = PHASE_IDLE;
            if (_engine != null)
            {
                try
                {
                    // closeInbound throws when no close_notify was received.
                    _engine.closeInbound();
                }
                catch (SSLException ssle)
                {
                    // the server closed without close_notify; the HTTP layer judges the close
                }
                _engine.closeOutbound();
            }
            _plain.channelClosed(e);
        }

        private final BaseChannelHandlerOwner _plain;
        /**
         * Set by createChannelHandler after the handler is built.
         */
        BaseChannelHandler _channel;
        private SSLEngine _engine;
        private int _phase = PHASE_IDLE;
        /**
         * True once the plain owner has reported its request fully written.
         */
        private boolean _plain_done = false;
        private ByteBuffer _connect_request;
        private StringBuilder _connect_response;
        /**
         * Write mode; replaced by a larger buffer when input does not fit.
         */
        private ByteBuffer _net_in = ByteBuffer.allocate(BUFFER_SIZE);
        /**
         * Kept in read mode; flip makes it empty from the start.
         */
        private final ByteBuffer _net_out = ByteBuffer.allocate(BUFFER_SIZE).flip();
        /**
         * Write mode; grown when an unwrap overflows with nothing to deliver.
         */
        private ByteBuffer _app_in = ByteBuffer.allocate(BUFFER_SIZE);
        /**
         * Write mode; holds plain bytes not yet encrypted.
         */
        private final ByteBuffer _app_out = ByteBuffer.allocate(APP_OUT_SIZE);
    }

    private static boolean isIpLiteral(String host)
    {
        if (host.indexOf(':') >= 0)
            return true;
        for (int i = 0; i < host.length(); i++)
        {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9'))
                return false;
        }
        return true;
    }

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    /** Large enough for any TLS record. */
    private static final int BUFFER_SIZE = 33 * 1024;
    /** Plain bytes encrypted at a time; one TLS record holds at most 16 KB. */
    private static final int APP_OUT_SIZE = 16 * 1024;

    /**
     * Idle before connecting and after close, connect while waiting for the proxy's answer,
     * handshake during TLS setup, open for application data.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_CONNECT = 1;
    private static final int PHASE_HANDSHAKE = 2;
    private static final int PHASE_OPEN = 3;
}
