/*
 * Turns each event of a virtual user into a one-line text entry in that user's ArchivedVU session
 * log. Each callback builds a message and hands it to log, which writes through the archive until
 * the first IOException. After that failure every later event is dropped without a word, and the
 * failure itself is reported once to the debug log. stop writes a final entry and then closes the
 * archive. Transactions are described by their request line, or by "-" when there is none.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;

import java.io.IOException;

/**
 * Writes the activity of a virtual user to its session log: testcases, pages, transactions,
 * connections and errors.
 */
public class VUTraceLogger extends BaseVUListener
{
	public VUTraceLogger(VirtualUser user, ArchivedVU archive)
	{
		_user = user;
		_archive = archive;
	}

	/**
	 * Writing stops after the first failure, so a broken log costs one debug message rather than
	 * one per event. _failed is never reset, so this logger writes nothing more for the rest of
	 * its life.
	 */
	private void log(String event)
	{
		if (_failed)
			return;
		try
		{
			_archive.logEvent(event);
		}
		catch (IOException e)
		{
			// one failure is reported; the user goes on without its log
			_failed = true;
			Debug.log.out("VUTraceLogger - unable to write the session log of " + _user.getThread().getName(), e);
		}
	}

	private static String describe(HttpTransaction txn)
	{
		// A null transaction prints "-". String.valueOf turns a null request line into "null"
		// instead of throwing.
		return txn == null ? "-" : String.valueOf(txn.getRequest().getRequestLine());
	}

	@Override
	public void started()
	{
		log("user started");
	}

	@Override
	public void paused()
	{
		log("user paused");
	}

	@Override
	public void stop()
	{
		log("user stopped");
		// A failed close is only logged, so the stopping user sees no exception.
		try
		{
			// Close is tried even when writing already failed earlier.
			_archive.close();
		}
		catch (IOException e)
		{
			Debug.log.out("VUTraceLogger - unable to close the session log", e);
		}
	}

	@Override
	public void thinking(boolean thinking)
	{
		log(thinking ? "think time started" : "think time ended");
	}

	@Override
	public void bcStarted()
	{
		log("testcase started");
	}

	@Override
	public void bcEnded(boolean complete)
	{
		log("testcase ended" + (complete ? "" : " (incomplete)"));
	}

	@Override
	public void loopStarted()
	{
		log("loop started");
	}

	@Override
	public void loopEnded(boolean complete)
	{
		log("loop ended" + (complete ? "" : " (incomplete)"));
	}

	@Override
	public void pageStarted(Object id)
	{
		log("page " + id + " started");
	}

	@Override
	public void pageEnded(Object id, boolean complete)
	{
		log("page " + id + " ended" + (complete ? "" : " (incomplete)"));
	}

	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		// Only the start entry names the connection handler; the later transaction entries show
		// just the request line.
		log("request started: " + describe(txn) + " on " + handler);
	}

	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		log("request sent: " + describe(txn));
	}

	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		log("response started: " + describe(txn));
	}

	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		log("response completed: " + describe(txn));
	}

	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		log("transaction failed: " + describe(txn) + ": " + error);
	}

	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		log("transaction sent again after a challenge: " + describe(txn));
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		log("connecting: " + handler);
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler)
	{
		log("connected: " + handler);
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
	{
		// With an error the entry reads, for example, "connection closed: h (e)"; with null
		// nothing is appended after the handler.
		log("connection closed: " + handler + (error == null ? "" : " (" + error + ")"));
	}

	private final VirtualUser _user;
	private final ArchivedVU _archive;
	private boolean _failed = false;
}
