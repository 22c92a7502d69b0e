/*
 * Drives a single non-blocking TCP connection whose callbacks run on an IOChannelRunner thread.
 * initateOutput connects on demand: it applies any host redirect from the network context,
 * resolves the host and tries its addresses in order. Selector callbacks then feed a 32 KB input
 * buffer to the owner and refill a 16 KB output buffer from it until the owner reports the end.
 * Every connect and close bumps a generation number, which each callback compares after calling
 * the owner so it stops using a connection the owner closed or replaced meanwhile. An optional
 * inactivity timeout is checked by the runner; it fails a pending connect or closes an open
 * connection.
 */
package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.SystemResolver;
import com.dalvinia.net.http.NetworkContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One non-blocking TCP connection to a host, served by an {@link IOChannelRunner}. The handler
 * connects on the first {@link #initateOutput()} (trying the addresses of the host in turn), asks
 * its {@link BaseChannelHandlerOwner} for the bytes to send while output is wanted, and hands it
 * every byte received. After the connection has closed, the next {@link #initateOutput()} opens a
 * new one.
 * <p>
 * All callbacks of the owner run on the runner's thread. Calls made from other threads are passed
 * to that thread. A layer such as TLS can be put between this handler and the protocol by giving
 * the handler an owner that wraps the protocol's owner.
 */
public class BaseChannelHandler implements IOChannelHandler {
    /**
     * Only stores the arguments and takes the next process-wide id, which toString shows; no
     * socket is opened until initateOutput.
     */
    public BaseChannelHandler(IOChannelRunner runner, String host, int port, NetworkContext context,
            BaseChannelHandlerOwner owner) {
        _runner = runner;
        _host = host;
        _port = port;
        _context = context;
        _owner = owner;
        _id = NEXT_ID.incrementAndGet();
    }

    // **************************************************************************
    //      Properties
    // **************************************************************************

    /**
     * @return the host name connected to (after any host redirect of the network context)
     */
    public String getHostname() {
        // _connect_host is set on each connect, so before the first one this falls back to the
        // configured host.
        return _connect_host != null ? _connect_host : _host;
    }

    public int getPort() {
        // _connect_port is 0 until the first connect; a redirect that carries a port replaces the
        // configured one.
        return _connect_port > 0 ? _connect_port : _port;
    }

    public NetworkContext getNetworkContext() {
        return _context;
    }

    public IOChannelRunner getRunner() {
        return _runner;
    }

    /**
     * @return the resolver of the network context, or the system resolver
     */
    public HostnameResolver getHostnameResolver() {
        HostnameResolver resolver = null;
        if (_context != null)
            resolver = _context.getHostnameResolver();
        if (resolver == null)
            resolver = SystemResolver.INSTANCE;
        return resolver;
    }

    public void setConnectionFeedbackListener(ConnectionFeedbackListener listener) {
        _feedback_listener = listener;
    }

    /**
     * @return the channel of the current or last connection; null before the first connection
     */
    public SelectableChannel getChannel() {
        return _channel;
    }

    public boolean isConnected() {
        // Reads the volatile field once so the null test and isConnected() use the same channel
        // even if the runner thread replaces it meanwhile.
        SocketChannel channel = _channel;
        return _connected && channel != null && channel.isConnected();
    }

    /**
     * @return the end point of the open connection, or null if not connected
     */
    public DirectConnectionEndPoint getEndPoint() {
        return _end_point;
    }

    // **************************************************************************
    //      Byte counters
    // **************************************************************************

    public int getBytesWritten() {
        // Counts bytes since the last reset; being an int, it wraps after 2^31-1 bytes.
        return _bytes_written;
    }

    public void resetBytesWritten() {
        _bytes_written = 0;
    }

    public int getBytesRead() {
        return _bytes_read;
    }

    public void resetBytesRead() {
        _bytes_read = 0;
    }

    public void addChannelIOListener(ChannelIOListener listener) {
        // addIfAbsent keeps a listener from being added twice, and the copy-on-write list lets
        // doRead and doWrite iterate while other threads add or remove listeners.
        _io_listeners.addIfAbsent(listener);
    }

    public void removeChannelIOListener(ChannelIOListener listener) {
        _io_listeners.remove(listener);
    }

    // **************************************************************************
    //      Output and service
    // **************************************************************************

    /**
     * Asks the owner for output: connects first when no connection is open, otherwise the owner's
     * {@link BaseChannelHandlerOwner#getOutputBytes(ByteBuffer)} is called as the channel can
     * take more bytes.
     */
    public void initateOutput() {
        // Off the runner thread the call is re-posted to it, so the state below is touched by one
        // thread. When the runner is not alive or is disposed, the call runs directly on the
        // caller.
        if (mustPass()) {
            _runner.invokeLater(new Runnable() {
                public void run() {
                    initateOutput();
                }
            });
            return;
        }
        // Set before connecting so that, once connected, updateInterest asks for OP_WRITE and
        // doWrite pulls the owner's output.
        _want_output = true;
        // A null or closed channel means there is no connection or the last one ended. An open
        // channel that is not yet connected needs nothing here, since connectionEstablished sets
        // the interest once the connect completes.
        if (_channel == null || !_channel.isOpen()) {
            connect();
        } else if (_connected) {
            updateInterest();
        }
    }

    /**
     * Calls the owner's {@link BaseChannelHandlerOwner#service()} on the runner's thread once the
     * current callback has returned.
     */
    public void requestService() {
        // Coalesces requests: until the queued task runs, further calls queue nothing, so several
        // requests lead to one service() call.
        if (_service_requested)
            return;
        _service_requested = true;
        _runner.invokeLater(new Runnable() {
            public void run() {
                // Cleared before calling service() so that a request made inside service() queues
                // a fresh run.
                _service_requested = false;
                _owner.service();
            }
        });
    }

    // **************************************************************************
    //      Timeouts
    // **************************************************************************

    /**
     * Sets how long (ms) the connection may stay without any bytes received or sent; 0 or less
     * switches the timeout off.
     */
    public void setTimeoutMilliseconds(long ms) {
        _timeout_ms = ms;
        // Zero or less also drops any running deadline and stops the runner's timeout checks for
        // this handler.
        if (ms <= 0) {
            _deadline = 0;
            _runner.removeTimedHandler(this);
        } else {
            // A running deadline is kept when only the length changes; a new one starts only when
            // none is pending. Example: ms = 5000 at time T with no deadline sets it to T + 5000.
            if (_deadline == 0)
                _deadline = System.currentTimeMillis() + ms;
            _runner.addTimedHandler(this);
        }
    }

    /**
     * Starts the timeout period again from now.
     */
    public void resetTimeoutCounter() {
        // Called after every successful read or write, so the timeout measures inactivity, not the
        // total time of the connection.
        if (_timeout_ms > 0)
            _deadline = System.currentTimeMillis() + _timeout_ms;
    }

    public void checkTimeout(long now) {
        // The runner checks about every 100 ms, so a timeout can fire somewhat after its deadline.
        if (_timeout_ms <= 0 || _deadline == 0 || now < _deadline)
            return;
        // Cleared and unregistered first so this period's timeout fires only once.
        _deadline = 0;
        _runner.removeTimedHandler(this);
        SocketTimeoutException timeout = new SocketTimeoutException("no response from " + getHostname() + ':'
                + getPort() + " within " + _timeout_ms + " ms");
        if (_debug)
            Debug.log.out("BaseChannelHandler.checkTimeout() " + this + " - timed out");
        // Open but not connected means the connect is still pending. This is reported as a
        // connection failure, and the remaining addresses are not tried.
        if (_channel != null && _channel.isOpen() && !_connected) {
            closeChannel();
            // With the channel dropped, the next initateOutput starts a fresh connect, including a
            // new resolve.
            _channel = null;
            _owner.channelConnectionFailed(timeout);
        } else if (_channel != null && _channel.isOpen()) {
            // An open connection is closed through close(), so the owner gets channelClosed with
            // the timeout as the reason.
            close(timeout);
        }
    }

    // **************************************************************************
    //      Closing
    // **************************************************************************

    /**
     * Closes the connection and tells the owner ({@link BaseChannelHandlerOwner#channelClosed}).
     *
     * @param exception the reason, or null for a normal close
     */
    public void close(final Throwable exception) {
        if (mustPass()) {
            _runner.invokeLater(new Runnable() {
                public void run() {
                    close(exception);
                }
            });
            return;
        }
        // closeChannel reports whether anything was open, so a second close does not notify the
        // owner again.
        if (closeChannel())
            _owner.channelClosed(exception);
    }

    /**
     * Closes the connection without telling the owner.
     *
     * @param exception the reason, or null; only logged
     */
    public void closeWithoutNotification(final Throwable exception) {
        if (mustPass()) {
            _runner.invokeLater(new Runnable() {
                public void run() {
                    closeWithoutNotification(exception);
                }
            });
            return;
        }
        // The owner gets no callback either way; the exception reaches the log only when debug
        // output is on.
        if (closeChannel() && _debug)
            Debug.log.out("BaseChannelHandler.closeWithoutNotification() " + this, exception);
    }

    public void abort(Throwable cause) {
        // The runner calls this when a callback throws; the owner sees channelClosed with the
        // cause only if a channel was still open.
        close(cause);
    }

    // **************************************************************************
    //      Selection
    // **************************************************************************

    public void processSelection(SelectionKey key) throws IOException {
        // Ignores keys of an earlier channel, whose readiness may still be pending after a
        // reconnect, and keys already cancelled.
        if (key != _key || !key.isValid())
            return;
        // While connecting only OP_CONNECT is registered, so a connectable key is handled on its
        // own.
        if (key.isConnectable()) {
            finishConnect();
            return;
        }
        // If the owner closes or reconnects while processing input, the generation changes and the
        // write step is skipped for that stale key.
        int generation = _generation;
        if (key.isReadable())
            doRead();
        if (generation == _generation && key.isValid() && key.isWritable())
            doWrite();
    }

    // **************************************************************************
    //      Connecting
    // **************************************************************************

    private void connect() {
        // A new generation makes callbacks still running for a previous connection stop using the
        // buffers.
        _generation++;
        _connected = false;
        _end_point = null;
        _connect_host = _host;
        _connect_port = _port;
        String redirect = _context == null ? null : _context.getHostRedirect();
        if (redirect != null)
            applyRedirect(redirect);

        try {
            // If resolving fails, the owner is told at once and no channel exists, so the next
            // initateOutput tries again.
            _addresses = getHostnameResolver().resolve(_connect_host);
        } catch (UnknownHostException uhe) {
            _channel = null;
            _owner.channelConnectionFailed(uhe);
            return;
        }
        _address_index = 0;
        // Example: with 4 addresses, a limit of 2 tries only the first two, a limit of 10 is
        // capped at 4, and a limit of 0 or less tries all 4.
        int max_attempts = _context == null ? 0 : _context.getMaxIPConnectionAttemptsPerHostname();
        _max_attempts = max_attempts <= 0 ? _addresses.length : Math.min(max_attempts, _addresses.length);
        openChannel(true);
    }

    /**
     * Accepts "host", "host:port", "[addr]" and "[addr]:port". Example: "[::1]:8443" gives host
     * ::1 and port 8443, while a bare "::1" has several colons and no bracket, so it stays whole
     * as the host.
     */
    private void applyRedirect(String redirect) {
        String host = redirect;
        int port = -1;
        int colon = redirect.lastIndexOf(':');
        // The last colon counts as a port separator only if it lies after any closing bracket and
        // is either the only colon or the string is bracketed. In "[::1]" the last colon lies
        // inside the brackets, so nothing is split.
        if (colon > 0 && redirect.indexOf(']') < colon && (redirect.indexOf(':') == colon || redirect.startsWith("["))) {
            try {
                port = Integer.parseInt(redirect.substring(colon + 1));
                host = redirect.substring(0, colon);
            } catch (NumberFormatException nfe) {
                // A non-numeric suffix leaves the whole string as the host.
                port = -1;
            }
        }
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        _connect_host = host;
        // Without a positive port the handler's own port stays in use.
        if (port > 0)
            _connect_port = port;
    }

    /**
     * Any IOException during setup or connect goes to connectionFailed, which may call back here
     * for the next address.
     */
    private void openChannel(boolean first_attempt) {
        InetAddress address = _addresses[_address_index];
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            // Disables Nagle's algorithm, so small writes are sent without waiting to be batched.
            channel.socket().setTcpNoDelay(true);
            if (_context != null) {
                int receive_size = _context.getSocketReceiveBufferSize();
                if (receive_size > 0)
                    channel.socket().setReceiveBufferSize(receive_size);
                InetAddress local = _context.getLocalAddress();
                // Port 0 lets the system choose a free local port on the chosen local address.
                if (local != null)
                    channel.bind(new InetSocketAddress(local, 0));
            }
            _channel = channel;
            // Only the first address of a connect announces the attempt to the owner; retries to
            // later addresses stay hidden from it.
            if (first_attempt)
                _owner.channelInitiated(channel, _connect_host, _connect_port);
            if (_debug)
                Debug.log.out("BaseChannelHandler.openChannel() " + this + " - connecting to " + address);
            // A non-blocking connect returns true only if it completed at once; otherwise the key
            // waits for OP_CONNECT and finishConnect completes it.
            boolean connected = channel.connect(new InetSocketAddress(address, _connect_port));
            _key = _runner.register(channel, connected ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT, this);
            // Starts the deadline only if none is pending, so one timeout period covers the
            // attempts to every address of this connect.
            if (_deadline == 0 && _timeout_ms > 0) {
                _deadline = System.currentTimeMillis() + _timeout_ms;
                _runner.addTimedHandler(this);
            }
            if (connected)
                connectionEstablished();
        } catch (IOException ioe) {
            connectionFailed(channel, ioe);
        }
    }

    private void finishConnect() {
        SocketChannel channel = _channel;
        try {
            // false means the connect is still in progress; the key stays on OP_CONNECT and this
            // runs again.
            if (channel.finishConnect())
                connectionEstablished();
        } catch (IOException ioe) {
            connectionFailed(channel, ioe);
        }
    }

    private void connectionFailed(SocketChannel channel, IOException exception) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignore) {
                // closing a channel that failed
            }
        }
        _key = null;
        int next = _address_index + 1;
        // Only socket-level failures other than BindException move on to the next address; a
        // BindException concerns the local side and ends the attempts. Example: with 3 attempts
        // allowed and address 0 refused, address 1 is tried next, and the owner is told only once
        // address 2 fails too.
        if (exception instanceof SocketException && !(exception instanceof BindException)
                && next < _max_attempts) {
            InetAddress failed = _addresses[_address_index];
            InetAddress next_address = _addresses[next];
            if (_debug)
                Debug.log.out("BaseChannelHandler " + this + " - connection to " + failed + " failed, trying "
                        + next_address, exception);
            ConnectionFeedbackListener listener = _feedback_listener;
            if (listener != null)
                listener.connectionToAddressFailed(this, failed, next_address, (SocketException) exception);
            _address_index = next;
            // Each retry advances the index, so the recursion is at most _max_attempts deep.
            openChannel(false);
            return;
        }
        // Dropping the channel makes the next initateOutput start over with a fresh resolve.
        _channel = null;
        _owner.channelConnectionFailed(exception);
    }

    private void connectionEstablished() throws IOException {
        SocketChannel channel = _channel;
        _connected = true;
        _end_point = new DirectConnectionEndPoint(_connect_host,
                (InetSocketAddress) channel.getRemoteAddress(), (InetSocketAddress) channel.getLocalAddress());
        // _in is left empty and ready for reading into. _out is cleared, then flipped to zero
        // remaining bytes, which means nothing is pending.
        _in.clear();
        _out.clear();
        _out.flip();
        _output_finished = false;
        // The timeout period restarts from the moment the connection opens.
        resetTimeoutCounter();
        if (_debug)
            Debug.log.out("BaseChannelHandler.connectionEstablished() " + this);
        // Interest is set before telling the owner, so reading starts even if the owner asks for
        // nothing. The second update below picks up whatever the owner changed, and is skipped if
        // the owner closed or reconnected.
        updateInterest();
        int generation = _generation;
        _owner.channelConnected(channel);
        if (generation == _generation)
            updateInterest();
    }

    // **************************************************************************
    //      Reading and writing
    // **************************************************************************

    private void doRead() {
        SocketChannel channel = _channel;
        int count;
        try {
            // Reads into the space after any bytes the owner left unconsumed last time.
            count = channel.read(_in);
        } catch (IOException ioe) {
            close(ioe);
            return;
        }
        // -1 marks end of stream: the peer closed, which is reported as a normal close with a null
        // exception.
        if (count < 0) {
            close(null);
            return;
        }
        if (count == 0)
            return;
        _bytes_read += count;
        resetTimeoutCounter();
        for (ChannelIOListener listener : _io_listeners)
            listener.bytesRead(this, count);
        int generation = _generation;
        // Flips the buffer so the owner reads from the first unconsumed byte to the last byte
        // received.
        _in.flip();
        _owner.processInputBytes(_in);
        // A changed generation means the owner closed or reconnected and the buffer was reset, so
        // it must not be compacted.
        if (generation != _generation)
            return;
        // Example: 100 bytes are present and the owner consumed 60; the 40 left move to the start
        // and the next read appends after them.
        _in.compact();
    }

    /**
     * Loops until the socket cannot take more, the owner has nothing yet, or the output is
     * complete, so one writable event can send several buffers.
     */
    private void doWrite() {
        SocketChannel channel = _channel;
        int generation = _generation;
        while (true) {
            // Bytes supplied earlier are drained first; the buffer is refilled only once it is
            // empty.
            if (_out.hasRemaining()) {
                int count;
                try {
                    count = channel.write(_out);
                } catch (IOException ioe) {
                    close(ioe);
                    return;
                }
                if (count > 0) {
                    _bytes_written += count;
                    resetTimeoutCounter();
                    for (ChannelIOListener listener : _io_listeners)
                        listener.bytesWritten(this, count);
                }
                if (_out.hasRemaining())
                    return; // the channel is full; continue when it is writable again
            }
            // _output_finished means the owner's final buffer has been fully written, and
            // !_want_output means output is no longer wanted. OP_WRITE is dropped before
            // outputComplete, so the owner may start new output from that callback.
            if (_output_finished || !_want_output) {
                _output_finished = false;
                _want_output = false;
                updateInterest();
                _owner.outputComplete();
                return;
            }
            // The buffer is empty here, so the owner fills it from position 0 with up to 16 KB.
            _out.clear();
            boolean more = _owner.getOutputBytes(_out);
            // The owner may close or reconnect inside getOutputBytes; the buffer then belongs to
            // no live write and is left alone.
            if (generation != _generation)
                return;
            _out.flip();
            // false marks the last buffer: it is written on the next pass, and then outputComplete
            // is called. true with bytes loops to write them.
            if (!more) {
                _output_finished = true;
            } else if (!_out.hasRemaining()) {
                // nothing to send yet; the owner calls initateOutput() again when it has
                _want_output = false;
                updateInterest();
                return;
            }
        }
    }

    private void updateInterest() {
        SelectionKey key = _key;
        if (key == null || !key.isValid())
            return;
        // OP_READ is always kept; OP_WRITE is added only while output is wanted or bytes are
        // pending, so an idle connection does not wake the selector for writability.
        int ops = SelectionKey.OP_READ;
        if (_want_output || _out.hasRemaining())
            ops |= SelectionKey.OP_WRITE;
        key.interestOps(ops);
        // A change made off the runner thread would only take effect after the selector's current
        // wait, so wakeup makes it select again.
        if (!_runner.inWorker())
            _runner.wakeup();
    }

    /**
     * @return true if a connection was open (or being opened)
     */
    private boolean closeChannel() {
        // Resets all per-connection state and bumps the generation even when nothing was open, so
        // callbacks still on the stack stop.
        SocketChannel channel = _channel;
        boolean was_open = channel != null && channel.isOpen();
        _generation++;
        _connected = false;
        _want_output = false;
        _output_finished = false;
        if (_key != null) {
            // Cancelling the key removes the channel from the selector and makes processSelection
            // ignore any readiness still reported for it.
            _key.cancel();
            _key = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ioe) {
                Debug.log.out("BaseChannelHandler.closeChannel() " + this, ioe);
            }
        }
        // Clears the timeout; openChannel starts a new one on the next connect.
        _deadline = 0;
        _runner.removeTimedHandler(this);
        return was_open;
    }

    /**
     * @return true if the call must be passed to the runner's thread
     */
    private boolean mustPass() {
        // False on the runner thread, and also when the runner is not alive or is disposed; the
        // call then runs directly on the caller's thread.
        return !_runner.inWorker() && _runner.isAlive() && !_runner.isDisposed();
    }

    // **************************************************************************
    //      Debugging
    // **************************************************************************

    public void dumpState(PrintWriter out, int tabs) {
        // Writes two or three indented lines for a state dump; the end-point line appears only
        // while connected.
        tab(out, tabs);
        out.print("Channel ");
        out.print(this);
        out.print(connectionState());
        out.println();
        tab(out, tabs);
        out.print("Read ");
        out.print(_bytes_read);
        out.print(", written ");
        out.print(_bytes_written);
        out.print(", pending output ");
        out.print(_out.remaining());
        out.print(", timeout ");
        out.print(_timeout_ms);
        out.println(" ms");
        if (_end_point != null) {
            tab(out, tabs);
            out.print("End point ");
            out.println(_end_point);
        }
    }

    private String connectionState() {
        SocketChannel channel = _channel;
        // Checked in this order: a null channel was never opened or was dropped after a failure, a
        // closed one ended, and an open one that is not yet connected is still connecting.
        if (channel == null)
            return " (not connected)";
        if (!channel.isOpen())
            return " (closed)";
        if (_connected)
            return _want_output ? " (connected, writing)" : " (connected)";
        return " (connecting)";
    }

    private static void tab(PrintWriter out, int tabs) {
        for (int i = 0; i < tabs; i++)
            out.print('\t');
    }

    @Override
    public String toString() {
        // The id tells handlers to the same host and port apart in the log.
        return "#" + _id + " " + getHostname() + ':' + getPort();
    }

    private final IOChannelRunner _runner;
    private final String _host;
    private final int _port;
    private final NetworkContext _context;
    private final BaseChannelHandlerOwner _owner;
    private final int _id;
    private final CopyOnWriteArrayList<ChannelIOListener> _io_listeners = new CopyOnWriteArrayList<ChannelIOListener>();
    private volatile ConnectionFeedbackListener _feedback_listener;

    /**
     * Host and port of the current connect after any redirect; they stay null and 0 until the
     * first connect.
     */
    private String _connect_host;
    private int _connect_port;
    /**
     * The resolved addresses, the index of the one being tried, and how many of them this connect
     * may try.
     */
    private InetAddress[] _addresses;
    private int _address_index;
    private int _max_attempts;
    /**
     * Volatile because isConnected and getChannel read it from other threads.
     */
    private volatile SocketChannel _channel;
    /**
     * The key of the current registration, or null when none is live; it is used only on the
     * runner thread.
     */
    private SelectionKey _key;
    private volatile boolean _connected = false;
    private volatile DirectConnectionEndPoint _end_point;
    /** Counts connections and closes; a callback that sees it change stops using its state. */
    private int _generation = 0;

    /**
     * Between callbacks it stays in write mode and holds only the bytes the owner has not
     * consumed.
     */
    private final ByteBuffer _in = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
    /**
     * Flipped at once so it starts in read mode with nothing remaining, the state doWrite reads as
     * "no pending output".
     */
    private final ByteBuffer _out = ByteBuffer.allocate(OUTPUT_BUFFER_SIZE).flip();
    /**
     * _want_output asks for OP_WRITE; _output_finished marks that the owner's last buffer is being
     * written.
     */
    private boolean _want_output = false;
    private boolean _output_finished = false;
    private boolean _service_requested = false;

    private volatile int _bytes_read = 0;
    private volatile int _bytes_written = 0;
    private long _timeout_ms = 0;
    /**
     * 0 means no deadline is pending.
     */
    private volatile long _deadline = 0;

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    public static final int INPUT_BUFFER_SIZE = 32 * 1024;
    public static final int OUTPUT_BUFFER_SIZE = 16 * 1024;

    /**
     * Public and not final, so debug progress logging can be switched on or off while running.
     */
    public static boolean _debug = DebugProperties.getDebugState("BaseChannelHandler.progress");
}
