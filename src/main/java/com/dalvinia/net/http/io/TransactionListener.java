package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Told about the progress of the transactions of a connection.
 */
public interface TransactionListener
{
    /** The first byte of the request has been written. */
    void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler);

    /** The whole request has been written. */
    void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

    /** The first byte of the response has arrived. */
    void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler);

    /** The whole response has arrived. */
    void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler);

    /** The transaction failed; error tells why. */
    void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error);

    /**
     * The request is sent again on the connection (e.g. to answer an authentication challenge or
     * to follow a redirect).
     */
    void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler);
}
