package com.dalvinia.net.io;

/**
 * Receives the unexpected exceptions that escape the handlers of an {@link IOChannelRunner}.
 */
public interface IOChannelRunnerErrorHandler {
    /**
     * @return the thread that the handler belongs to
     */
    Thread getThread();

    /**
     * @param exception the exception thrown
     * @param handler the handler whose callback threw it; may be null for a queued task
     */
    void handleError(Throwable exception, IOChannelHandler handler);
}
