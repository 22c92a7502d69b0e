package com.dalvinia.net.http;

import java.io.IOException;

/**
 * A server that listens on one port for plain HTTP and on another for HTTPS.
 */
public interface MultiProtocolServer
{
    void start() throws IOException;

    void stop();

    boolean isRunning();

    /** Returns the configured HTTP port, or -1. */
    int getHttpPort();

    /** Returns the configured HTTPS port, or -1. */
    int getHttpsPort();
}
