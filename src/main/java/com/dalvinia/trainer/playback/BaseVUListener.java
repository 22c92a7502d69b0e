/*
 * Implements each listener callback of a virtual user with an empty body, including the
 * transaction and connection callbacks it inherits, so a subclass overrides only the events it
 * reacts to. No method here keeps state or returns a value.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

/**
 * A {@link VUEventListener} that ignores every event; subclasses override those they need.
 */
public class BaseVUListener implements VUEventListener
{
	public void started()
	{
	}

	public void paused()
	{
	}

	public void stop()
	{
	}

	public void thinking(boolean thinking)
	{
	}

	public void bcStarted()
	{
	}

	public void bcEnded(boolean complete)
	{
	}

	public void loopStarted()
	{
	}

	public void loopEnded(boolean complete)
	{
	}

	public void pageStarted(Object id)
	{
	}

	public void pageEnded(Object id, boolean complete)
	{
	}

	public void errorRecorded(com.aldelix.util.Error error)
	{
	}

	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
	}

	/**
	 * Signalled when a transaction's request is sent again after a challenge. Ignored here like
	 * every other event.
	 */
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
	}

	public void connectionInitiated(ChannelConnectionHandler handler)
	{
	}

	public void connectionOpened(ChannelConnectionHandler handler)
	{
	}

	/**
	 * The error may be null; VUTraceLogger reads null as a close that no error caused.
	 */
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
	}
}
