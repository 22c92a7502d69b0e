package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.util.List;

/**
 * Walks the transactions of a testcase in order, page by page.
 */
public class TransactionIterator
{
	public TransactionIterator(HTTPTestCase testcase)
	{
		if (testcase == null)
			throw new NullPointerException("testcase");
		_testcase = testcase;
	}

	/**
	 * Moves to the next transaction.
	 *
	 * @return false when there is none
	 */
	public boolean next()
	{
		_txn_index++;
		while (_page_index < _testcase.getNumberPages())
		{
			if (_page_index >= 0)
			{
				if (_page_transactions == null)
					_page_transactions = _testcase.getPage(_page_index).getTransactions();
				if (_txn_index < _page_transactions.size())
					return true;
			}
			_page_index++;
			_txn_index = 0;
			_page_transactions = null;
		}
		return false;
	}

	/**
	 * Returns the current transaction; valid after next() returned true.
	 */
	public HttpTransaction getTransaction()
	{
		return _page_transactions.get(_txn_index);
	}

	public TransactionCursor getCursor()
	{
		return new TransactionCursor(_page_index, _txn_index);
	}

	private final HTTPTestCase _testcase;
	private int _page_index = -1;
	private int _txn_index = -1;
	private List<HttpTransaction> _page_transactions;
}
