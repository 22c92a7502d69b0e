package com.dalvinia.net.io;

/**
 * Watches the bytes that pass through a {@link BaseChannelHandler}.
 */
public interface ChannelIOListener {
    void bytesRead(BaseChannelHandler handler, int count);

    void bytesWritten(BaseChannelHandler handler, int count);
}
