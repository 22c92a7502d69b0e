/*
 * Counts the proxy's open connections and tells its listeners when the count rises from zero or
 * falls back to zero. The counter is updated under a lock on this object. Listeners are called
 * outside that lock, from the thread that reported the connection event.
 */
package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connections of a proxy: activity starts when the first connection opens and stops
 * when the last one closes.
 */
public class ProxyActivityMonitor implements ConnectionListener
{
    public ProxyActivityMonitor()
    {
    }

    public void addProxyActivityListener(ProxyActivityListener listener)
    {
        if (listener != null && !_listeners.contains(listener))
            _listeners.add(listener);
    }

    @Override
    public void connectionInitiated(ChannelConnectionHandler handler)
    {
        boolean started;
        synchronized (this)
        {
            // Only the call that moves the count from 0 to 1 fires activityStarted.
            started = (_active++ == 0);
        }
        if (started)
        {
            for (ProxyActivityListener listener : _listeners)
                listener.activityStarted();
        }
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler handler)
    {
    }

    @Override
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
    {
        boolean stopped;
        synchronized (this)
        {
            // A close with no counted connection is ignored, so the count never goes below zero
            // and activityStopped is not fired twice.
            if (_active == 0)
                return;
            // Only the close that brings the count back to 0 fires activityStopped.
            stopped = (--_active == 0);
        }
        if (stopped)
        {
            for (ProxyActivityListener listener : _listeners)
                listener.activityStopped();
        }
    }

    private final CopyOnWriteArrayList<ProxyActivityListener> _listeners = new CopyOnWriteArrayList<ProxyActivityListener>();
    private int _active = 0;
}
