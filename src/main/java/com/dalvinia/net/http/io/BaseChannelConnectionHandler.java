/*
 * Holds what the connection handlers share: two listener lists, a forwarding connection listener
 * and a forwarding transaction listener, and the current TCP connection. Subclasses report events
 * to the forwarding listeners, which call each registered listener in turn. Connection events
 * still reach every listener when one throws a RuntimeException, which is logged. A transaction
 * listener that throws stops delivery to the listeners after it, and the exception reaches the
 * code that reported the event.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the handlers of HTTP connections: keeps the connection and transaction listeners and
 * the current TCP connection. Subclasses notify the listeners through {@link #_conn_listener}
 * and {@link #_txn_listener}, which pass each call to every listener registered; a listener may
 * add or remove listeners while it is being called.
 */
public abstract class BaseChannelConnectionHandler implements ChannelConnectionHandler
{
    protected BaseChannelConnectionHandler()
    {
    }

    @Override
    public void addTransactionListener(TransactionListener listener)
    {
        // The contains check makes a second registration of the same listener a no-op, so each
        // event reaches it once; null is ignored.
        if (listener != null && !_txn_listeners.contains(listener))
            _txn_listeners.add(listener);
    }

    @Override
    public void removeTransactionListener(TransactionListener listener)
    {
        // Removing a listener that is not registered does nothing; a removal made during delivery
        // applies from the next event, since delivery walks a snapshot.
        _txn_listeners.remove(listener);
    }

    @Override
    public void addConnectionListener(ConnectionListener listener)
    {
        if (listener != null && !_conn_listeners.contains(listener))
            _conn_listeners.add(listener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener)
    {
        _conn_listeners.remove(listener);
    }

    /**
     * Returns the current TCP connection, or null before the first connection is opened.
     */
    public ChannelConnection getConnection()
    {
        return _connection;
    }

    /** The current TCP connection, set when a connection is initiated. */
    protected ChannelConnection _connection;

    /**
     * Copy-on-write lists let a listener add or remove listeners while it is being called. Each
     * loop iterates over the array as it was when the loop began, so no
     * ConcurrentModificationException is thrown, and a listener added mid-delivery first hears the
     * next event.
     */
    private final CopyOnWriteArrayList<ConnectionListener> _conn_listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final CopyOnWriteArrayList<TransactionListener> _txn_listeners = new CopyOnWriteArrayList<TransactionListener>();

    /** Passes each call to all connection listeners. */
    protected final ConnectionListener _conn_listener = new ConnectionListener()
    {
        @Override
        public void connectionInitiated(ChannelConnectionHandler handler)
        {
            for (ConnectionListener l : _conn_listeners)
            {
                try
                {
                    l.connectionInitiated(handler);
                }
                catch (RuntimeException re)
                {
                    // Logging and going on keeps one failing listener from hiding the event from
                    // the listeners after it.
                    Debug.log.out("BaseChannelConnectionHandler - listener failed in connectionInitiated", re);
                }
            }
        }

        @Override
        public void connectionOpened(ChannelConnectionHandler handler)
        {
            for (ConnectionListener l : _conn_listeners)
            {
                try
                {
                    l.connectionOpened(handler);
                }
                catch (RuntimeException re)
                {
                    Debug.log.out("BaseChannelConnectionHandler - listener failed in connectionOpened", re);
                }
            }
        }

        @Override
        public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
        {
            for (ConnectionListener l : _conn_listeners)
            {
                try
                {
                    l.connectionClosed(handler, error);
                }
                catch (RuntimeException re)
                {
                    Debug.log.out("BaseChannelConnectionHandler - listener failed in connectionClosed", re);
                }
            }
        }
    };

    /** Passes each call to all transaction listeners. */
    protected final TransactionListener _txn_listener = new TransactionListener()
    {
        @Override
        public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            // Nothing is caught in these loops: a RuntimeException from one listener ends the
            // loop, so the later listeners miss the event, and the exception propagates to the
            // subclass that reported it.
            for (TransactionListener l : _txn_listeners)
                l.requestStarted(txn, handler);
        }

        @Override
        public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            for (TransactionListener l : _txn_listeners)
                l.requestCompleted(txn, handler);
        }

        @Override
        public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            for (TransactionListener l : _txn_listeners)
                l.responseStarted(txn, handler);
        }

        @Override
        public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            for (TransactionListener l : _txn_listeners)
                l.responseCompleted(txn, handler);
        }

        @Override
        public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
                                       com.aldelix.util.Error error)
        {
            for (TransactionListener l : _txn_listeners)
                l.transactionFailure(txn, handler, error);
        }

        @Override
        public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
        {
            for (TransactionListener l : _txn_listeners)
                l.transactionRestartedForCAN(txn, handler);
        }
    };
}
