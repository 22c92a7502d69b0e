package com.dalvinia.net.http.io;

/**
 * Told about the life of a connection.
 */
public interface ConnectionListener
{
    /**
     * A connection is being opened.
     */
    void connectionInitiated(ChannelConnectionHandler handler);

    /**
     * The connection is open.
     */
    void connectionOpened(ChannelConnectionHandler handler);

    /**
     * The connection closed; error tells why, or is null for a normal close.
     */
    void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error);
}
