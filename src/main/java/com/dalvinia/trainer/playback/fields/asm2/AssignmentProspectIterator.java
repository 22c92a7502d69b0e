package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Walks the transactions of a testcase around a field's transaction, as the sources that may
 * provide the field's value. It starts at the field's own transaction: {@link #previous()} moves
 * to the transaction before it, {@link #next()} to the one after.
 */
public class AssignmentProspectIterator implements AssignmentSource
{
	/**
	 * @param cursors the positions of the testcase's transactions, in order
	 * @param transactions the transactions at those positions
	 * @param position the index of the starting transaction in the lists
	 */
	AssignmentProspectIterator(List<TransactionCursor> cursors, List<HttpTransaction> transactions, int position)
	{
		_cursors = cursors;
		_transactions = transactions;
		_position = position;
	}

	/**
	 * Moves to the transaction before the current one.
	 *
	 * @return false when there is none
	 */
	public boolean previous()
	{
		if (_position <= 0)
		{
			_position = -1;
			return false;
		}
		_position--;
		return true;
	}

	/**
	 * Moves to the transaction after the current one.
	 *
	 * @return false when there is none
	 */
	public boolean next()
	{
		if (_position + 1 >= _transactions.size())
		{
			_position = _transactions.size();
			return false;
		}
		_position++;
		return true;
	}

	/**
	 * Moves to the transaction at the cursor (or, if there is none, the first one after it).
	 */
	public void seek(TransactionCursor cursor)
	{
		int index = Collections.binarySearch(_cursors, cursor);
		_position = index >= 0 ? index : -index - 1;
	}

	public TransactionCursor getCursor()
	{
		return isValid() ? _cursors.get(_position) : null;
	}

	private boolean isValid()
	{
		return _position >= 0 && _position < _transactions.size();
	}

	@Override
	public HttpTransaction getTransaction()
	{
		return isValid() ? _transactions.get(_position) : null;
	}

	@Override
	public HttpResponse getResponse()
	{
		HttpTransaction txn = getTransaction();
		return txn == null ? null : txn.getResponse();
	}

	@Override
	public URL getUrl() throws MalformedURLException
	{
		HttpTransaction txn = getTransaction();
		if (txn == null || txn.getRequest() == null)
			return null;
		return new URL(txn.getRequest().getFullURL(txn.isSecure()));
	}

	@Override
	public String toString()
	{
		return "prospect " + getCursor();
	}

	private final List<TransactionCursor> _cursors;
	private final List<HttpTransaction> _transactions;
	private int _position;
}
