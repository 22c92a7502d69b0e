package com.dalvinia.net.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * A channel served by an {@link IOChannelRunner}. All methods are called on the runner's thread.
 */
public interface IOChannelHandler {
    /**
     * The channel registered with this handler is ready for the operations of the key.
     */
    void processSelection(SelectionKey key) throws IOException;

    /**
     * Called periodically while the handler is registered for timeout checks.
     *
     * @param now current time (ms since the epoch)
     */
    void checkTimeout(long now);

    /**
     * An unexpected exception escaped one of the handler's callbacks; the handler must give up its
     * channel.
     */
    void abort(Throwable cause);
}
