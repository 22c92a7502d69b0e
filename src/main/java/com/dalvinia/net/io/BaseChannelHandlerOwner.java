package com.dalvinia.net.io;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The protocol side of a {@link BaseChannelHandler}: it supplies the bytes to send and consumes the
 * bytes received. All methods are called on the runner's thread.
 */
public interface BaseChannelHandlerOwner {
    /**
     * Puts bytes to send into the buffer.
     *
     * @return true if more output remains after these bytes, false when the output is complete
     */
    boolean getOutputBytes(ByteBuffer output_buffer);

    /**
     * All the output has been written to the channel.
     */
    void outputComplete();

    /**
     * Called after {@link BaseChannelHandler#requestService()}, once the current callback has
     * returned.
     */
    void service();

    /**
     * Bytes were received; the owner consumes them from the buffer.
     */
    void processInputBytes(ByteBuffer input_buffer);

    /**
     * A connection attempt has begun.
     */
    void channelInitiated(SocketChannel channel, String host, int port);

    /**
     * No connection could be made.
     */
    void channelConnectionFailed(Throwable exception);

    /**
     * The connection is open.
     */
    void channelConnected(SocketChannel channel);

    /**
     * The connection was closed by the peer (exception null), by an error, or by a timeout.
     */
    void channelClosed(Throwable exception);
}
