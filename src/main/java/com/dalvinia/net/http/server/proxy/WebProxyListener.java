package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Told by a proxy server about the transactions it passes on.
 */
public interface WebProxyListener
{
    /**
     * A request from a client is about to be passed to its server.
     */
    void beginTransaction(HttpTransaction txn);

    /**
     * A new connection to the server was made for the transaction.
     */
    void createdConnection(HttpTransaction txn);
}
