package com.dalvinia.net.http.io;

/**
 * The handler of one connection that carries HTTP transactions, as seen by its listeners.
 */
public interface ChannelConnectionHandler
{
    void addTransactionListener(TransactionListener listener);

    void removeTransactionListener(TransactionListener listener);

    void addConnectionListener(ConnectionListener listener);

    void removeConnectionListener(ConnectionListener listener);
}
